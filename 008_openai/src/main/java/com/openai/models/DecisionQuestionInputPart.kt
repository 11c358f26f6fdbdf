/*
 * Models one input part as a closed set of three variants plus a fallback that keeps only raw
 * JSON. The Deserializer reads the object's "type" string, tries the matching variant, and on any
 * miss keeps just the raw JSON. The Serializer writes whichever variant is set, else that raw
 * JSON. Callers branch with the is/as accessors or through accept with a Visitor, and validate,
 * isValid and validity all route through accept, so unrecognized data reaches Visitor.unknown. The
 * factories and the Deserializer each set at most one variant field.
 */
package com.openai.models

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.openai.core.BaseDeserializer
import com.openai.core.BaseSerializer
import com.openai.core.JsonValue
import com.openai.core.getOrThrow
import com.openai.errors.OpenAIInvalidDataException
import java.util.Objects
import java.util.Optional
import kotlin.jvm.JvmStatic
import kotlin.jvm.optionals.getOrNull

/**
 * One part of a decision question input. Wire format: `input_text`, `input_image`, `input_json`,
 * selected by the `type` field of the JSON object.
 */
@JsonDeserialize(using = DecisionQuestionInputPart.Deserializer::class)
@JsonSerialize(using = DecisionQuestionInputPart.Serializer::class)
class DecisionQuestionInputPart
/**
 * The factories leave _json null, while the Deserializer stores _json next to the parsed variant,
 * so _json alone marks an unrecognized part only when every variant field is null.
 */
private constructor(
    private val inputText: DecisionQuestionInputText? = null,
    private val inputImage: DecisionQuestionInputImage? = null,
    private val inputJson: DecisionInputJson? = null,
    private val _json: JsonValue? = null,
) {

    fun inputText(): Optional<DecisionQuestionInputText> = Optional.ofNullable(inputText)

    fun inputImage(): Optional<DecisionQuestionInputImage> = Optional.ofNullable(inputImage)

    fun inputJson(): Optional<DecisionInputJson> = Optional.ofNullable(inputJson)

    fun isInputText(): Boolean = inputText != null

    fun isInputImage(): Boolean = inputImage != null

    fun isInputJson(): Boolean = inputJson != null

    // Goes through getOrThrow when this part holds a different variant or none, so check the
    // matching is-method first.
    fun asInputText(): DecisionQuestionInputText = inputText.getOrThrow("inputText")

    fun asInputImage(): DecisionQuestionInputImage = inputImage.getOrThrow("inputImage")

    fun asInputJson(): DecisionInputJson = inputJson.getOrThrow("inputJson")

    fun _json(): Optional<JsonValue> = Optional.ofNullable(_json)

    // The checks run in the order text, image, JSON, matching the Serializer. An unrecognized part
    // goes to unknown with its raw JSON, and unknown throws OpenAIInvalidDataException unless the
    // visitor overrides it.
    fun <T> accept(visitor: Visitor<T>): T {
        return when {
            inputText != null -> visitor.visitInputText(inputText)
            inputImage != null -> visitor.visitInputImage(inputImage)
            inputJson != null -> visitor.visitInputJson(inputJson)
            else -> visitor.unknown(_json)
        }
    }

    // This flag is set only after a validation pass succeeds, so a failed validate runs the full
    // check again on the next call.
    private var validated: Boolean = false

    fun validate(): DecisionQuestionInputPart = apply {
        if (validated) {
            return@apply
        }

        // This visitor does not override unknown, so a part holding only raw JSON makes validate
        // throw OpenAIInvalidDataException and leaves validated false.
        accept(
            object : Visitor<Unit> {
                override fun visitInputText(inputText: DecisionQuestionInputText) {
                    inputText.validate()
                }

                override fun visitInputImage(inputImage: DecisionQuestionInputImage) {
                    inputImage.validate()
                }

                override fun visitInputJson(inputJson: DecisionInputJson) {
                    inputJson.validate()
                }
            }
        )
        validated = true
    }

    // Only OpenAIInvalidDataException becomes false here; any other exception from a nested
    // validate still propagates.
    fun isValid(): Boolean =
        try {
            validate()
            true
        } catch (e: OpenAIInvalidDataException) {
            false
        }

    /**
     * Returns a score indicating how many valid values are contained in this object recursively.
     */
    internal fun validity(): Int =
        accept(
            object : Visitor<Int> {
                override fun visitInputText(inputText: DecisionQuestionInputText) =
                    inputText.validity()

                override fun visitInputImage(inputImage: DecisionQuestionInputImage) =
                    inputImage.validity()

                override fun visitInputJson(inputJson: DecisionInputJson) = inputJson.validity()

                // An unrecognized part scores 0 instead of throwing, so validity never fails on
                // unknown data.
                override fun unknown(json: JsonValue?) = 0
            }
        )

    // Raw JSON counts only when no variant is set. Two parts holding equal inputText values are
    // equal even if their stored _json differs, for example when one came from the Deserializer
    // and the other from ofInputText.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        return other is DecisionQuestionInputPart &&
            inputText == other.inputText &&
            inputImage == other.inputImage &&
            inputJson == other.inputJson &&
            (inputText != null ||
                inputImage != null ||
                inputJson != null ||
                _json == other._json)
    }

    // Follows the same rule as equals: the raw JSON is hashed only for an unrecognized part, so
    // equal parts always hash alike.
    override fun hashCode(): Int {
        if (inputText == null && inputImage == null && inputJson == null) {
            return Objects.hash(_json)
        }
        return Objects.hash(inputText, inputImage, inputJson)
    }

    override fun toString(): String {
        if (inputText != null) {
            return "DecisionQuestionInputPart{inputText=$inputText}"
        }
        if (inputImage != null) {
            return "DecisionQuestionInputPart{inputImage=$inputImage}"
        }
        if (inputJson != null) {
            return "DecisionQuestionInputPart{inputJson=$inputJson}"
        }
        if (_json != null) {
            return "DecisionQuestionInputPart{_unknown=$_json}"
        }
        // Reached only when all four fields are null, which neither the factories nor the
        // Deserializer produce, because each sets a non-null variant or _json.
        throw IllegalStateException("Invalid DecisionQuestionInputPart")
    }

    companion object {

        /**
         * Each factory sets exactly one variant with no raw JSON, so serializing the result writes
         * that variant object.
         */
        @JvmStatic
        fun ofInputText(inputText: DecisionQuestionInputText) =
            DecisionQuestionInputPart(inputText = inputText)

        @JvmStatic
        fun ofInputImage(inputImage: DecisionQuestionInputImage) =
            DecisionQuestionInputPart(inputImage = inputImage)

        @JvmStatic
        fun ofInputJson(inputJson: DecisionInputJson) =
            DecisionQuestionInputPart(inputJson = inputJson)
    }

    /**
     * An interface that defines how to map each variant of [DecisionQuestionInputPart] to a value
     * of type [T].
     */
    interface Visitor<out T> {

        fun visitInputText(inputText: DecisionQuestionInputText): T

        fun visitInputImage(inputImage: DecisionQuestionInputImage): T

        fun visitInputJson(inputJson: DecisionInputJson): T

        /**
         * Maps an unknown variant of [DecisionQuestionInputPart] to a value of type [T].
         *
         * An instance of [DecisionQuestionInputPart] can contain an unknown variant if it was
         * deserialized from data that doesn't match any known variant.
         *
         * @throws OpenAIInvalidDataException in the default implementation.
         */
        fun unknown(json: JsonValue?): T {
            // Visitors that must handle unrecognized data, like the one in validity, override this
            // to return a value instead.
            throw OpenAIInvalidDataException("Unknown DecisionQuestionInputPart")
        }
    }

    class Deserializer :
        BaseDeserializer<DecisionQuestionInputPart>(DecisionQuestionInputPart::class) {

        override fun ObjectCodec.deserialize(node: JsonNode): DecisionQuestionInputPart {
            val json = JsonValue.fromJsonNode(node)
            // The type is null when the node is not an object, lacks "type", or holds a non-string
            // there. A null type falls through the when and gets the raw-only result below.
            val type = json.asObject().getOrNull()?.get("type")?.asString()?.getOrNull()

            // An unknown type, or a body that doesn't fit its type, keeps only the raw JSON.
            when (type) {
                "input_text" -> {
                    // When tryDeserialize returns null for a body that says "input_text" but does
                    // not parse as DecisionQuestionInputText, the part keeps only the raw JSON and
                    // validate later rejects it.
                    return tryDeserialize(node, jacksonTypeRef<DecisionQuestionInputText>())?.let {
                        DecisionQuestionInputPart(inputText = it, _json = json)
                    } ?: DecisionQuestionInputPart(_json = json)
                }
                "input_image" -> {
                    return tryDeserialize(node, jacksonTypeRef<DecisionQuestionInputImage>())?.let {
                        DecisionQuestionInputPart(inputImage = it, _json = json)
                    } ?: DecisionQuestionInputPart(_json = json)
                }
                "input_json" -> {
                    return tryDeserialize(node, jacksonTypeRef<DecisionInputJson>())?.let {
                        DecisionQuestionInputPart(inputJson = it, _json = json)
                    } ?: DecisionQuestionInputPart(_json = json)
                }
            }

            // Reached for any type string other than the three known ones, and for a missing type.
            return DecisionQuestionInputPart(_json = json)
        }
    }

    class Serializer :
        BaseSerializer<DecisionQuestionInputPart>(DecisionQuestionInputPart::class) {

        override fun serialize(
            value: DecisionQuestionInputPart,
            generator: JsonGenerator,
            provider: SerializerProvider,
        ) {
            // A typed variant takes priority over _json, so a part parsed into a variant is
            // written from that typed object, not from its stored raw JSON.
            when {
                value.inputText != null -> generator.writeObject(value.inputText)
                value.inputImage != null -> generator.writeObject(value.inputImage)
                value.inputJson != null -> generator.writeObject(value.inputJson)
                value._json != null -> generator.writeObject(value._json)
                else -> throw IllegalStateException("Invalid DecisionQuestionInputPart")
            }
        }
    }
}

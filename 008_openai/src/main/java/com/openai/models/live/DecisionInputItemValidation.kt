/*
 * Checks that a map of JSON properties describes one accepted Live Decision input item, and throws
 * OpenAIInvalidDataException when it does not. validate wraps the map as a JSON value and passes
 * it to isItem, which picks a checker from the "type" property and, for messages, from "role".
 * Each checker reads its object's properties and joins required and optional tests with &&.
 * Content and output arrays are checked element by element, and each element is dispatched on its
 * own "type". Only the named properties are examined, so extra keys never cause a rejection, and
 * the object keeps no state between calls.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException
import kotlin.jvm.optionals.getOrNull

internal object DecisionInputItemValidation {

  /**
   * Returns normally only when the whole nested check passes. Any failure, at any depth, surfaces
   * as this single exception with no detail about which property failed. For example,
   * {"role":"user","content":"hi"} passes, while the same map with "content": 5 throws.
   */
  fun validate(properties: Map<String, JsonValue>) {
    if (!isItem(JsonValue.from(properties))) {
      throw OpenAIInvalidDataException("Invalid Live Decision item")
    }
  }

  // A required property must be present, non-null and accepted by the check.
  private inline fun required(value: JsonValue?, isValid: (JsonValue) -> Boolean): Boolean =
      value != null && !value.isMissing() && !value.isNull() && isValid(value)

  // An optional property may be absent or null; otherwise it must be accepted by the check.
  private inline fun optional(value: JsonValue?, isValid: (JsonValue) -> Boolean): Boolean =
      value == null || value.isMissing() || value.isNull() || isValid(value)

  /**
   * Unknown type strings and unknown roles both return false here; they never fall back to a
   * message check.
   */
  private fun isItem(value: JsonValue): Boolean {
    // A non-object yields false. validate always passes a value built from a map, so this guard
    // matters only for other callers.
    val properties = value.asObject().getOrNull() ?: return false
    // Items without a "type" are treated as messages; a non-string type is rejected.
    return when (properties.getOrDefault("type", JsonValue.from("message")).asString().getOrNull()) {
          "message" -> {
          // The role must be a string. A missing or non-string role fails here before any message
          // checker runs, so each checker's own role test repeats a match already made. For
          // example, {"content":"hi"} with no type and no role returns false.
          when (properties["role"]?.asString()?.getOrNull()) {
            "system" -> isSystemMessage(value)
            "developer" -> isDeveloperMessage(value)
            "user" -> isUserMessage(value)
            "assistant" -> isAssistantMessage(value)
            else -> false
          }
        }
          "function_call" -> isFunctionCall(value)
          "function_call_output" -> isFunctionCallOutput(value)
          "custom_tool_call" -> isCustomToolCall(value)
          "custom_tool_call_output" -> isCustomToolCallOutput(value)
          else -> false
        }
  }

  private fun isUserMessage(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // "type" is optional, but when present it must equal "message". This agrees with the default
    // isItem applies when the key is absent.
    return required(properties["content"]) { isUserMessageContent(it) } &&
        required(properties["role"]) { it == JsonValue.from("user") } &&
        optional(properties["id"]) { it.asString().isPresent } &&
        optional(properties["type"]) { it == JsonValue.from("message") }
  }

  private fun isUserMessageContent(value: JsonValue): Boolean {
    // A string is accepted as is. Otherwise the value must be an array whose every element passes.
    // all on an empty list is true, so "content": [] is accepted. "== true" turns the null from a
    // non-array into false, so content 5 or {} fails.
    return value.asString().isPresent || value.asArray().getOrNull()?.all { isUserMessageContentItem(it) } == true
  }

  private fun isUserMessageContentItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // A missing or non-string element type gives null and falls to false. Each branch checker
    // re-tests "type" with required, so this dispatch and the checker agree on the element kind.
    return when (properties["type"]?.asString()?.getOrNull()) {
          "input_text" -> isInputTextItem(value)
          "input_image" -> isInputImageItem(value)
          "input_json" -> isInputJsonItem(value)
          else -> false
        }
  }

  private fun isInputTextItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["text"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("input_text") }
  }

  private fun isInputImageItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["image_url"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("input_image") } &&
        optional(properties["detail"]) { it == JsonValue.from("low") || it == JsonValue.from("high") || it == JsonValue.from("auto") || it == JsonValue.from("original") }
  }

  private fun isInputJsonItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["data"]) { isInputJsonData(it) } &&
        required(properties["type"]) { it == JsonValue.from("input_json") }
  }

  private fun isInputJsonData(value: JsonValue): Boolean {
    // The value may be a single object or an array whose elements are all objects, and the inside
    // of each object is not inspected. For example, [{"a":1},{}] passes, [{"a":1},2] fails and []
    // passes.
    return isJsonObject(value) || value.asArray().getOrNull()?.all { isJsonObject(it) } == true
  }

  private fun isJsonObject(value: JsonValue): Boolean = value.asObject().isPresent

  private fun isDeveloperMessage(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["content"]) { isDeveloperMessageContent(it) } &&
        required(properties["role"]) { it == JsonValue.from("developer") } &&
        optional(properties["id"]) { it.asString().isPresent } &&
        optional(properties["type"]) { it == JsonValue.from("message") }
  }

  private fun isDeveloperMessageContent(value: JsonValue): Boolean {
    // Developer content is narrower than user content. Array elements may only be input_text
    // items, so an input_image or input_json element fails the whole message.
    return value.asString().isPresent || value.asArray().getOrNull()?.all { isDeveloperInputTextParam(it) } == true
  }

  private fun isDeveloperInputTextParam(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["text"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("input_text") }
  }

  private fun isSystemMessage(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["content"]) { isSystemMessageContent(it) } &&
        required(properties["role"]) { it == JsonValue.from("system") } &&
        optional(properties["id"]) { it.asString().isPresent } &&
        optional(properties["type"]) { it == JsonValue.from("message") }
  }

  private fun isSystemMessageContent(value: JsonValue): Boolean {
    // Same shape as developer content: a string or an array of input_text items only.
    return value.asString().isPresent || value.asArray().getOrNull()?.all { isSystemInputTextParam(it) } == true
  }

  private fun isSystemInputTextParam(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["text"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("input_text") }
  }

  private fun isAssistantMessage(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["content"]) { isAssistantMessageContent(it) } &&
        required(properties["role"]) { it == JsonValue.from("assistant") } &&
        optional(properties["id"]) { it.asString().isPresent } &&
        optional(properties["phase"]) { it == JsonValue.from("commentary") || it == JsonValue.from("final_answer") } &&
        optional(properties["type"]) { it == JsonValue.from("message") }
  }

  private fun isAssistantMessageContent(value: JsonValue): Boolean {
    return value.asString().isPresent || value.asArray().getOrNull()?.all { isAssistantContentItem(it) } == true
  }

  private fun isAssistantContentItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // Assistant arrays accept only output_text and refusal elements. The input_* element types
    // that user content allows return false here.
    return when (properties["type"]?.asString()?.getOrNull()) {
          "output_text" -> isOutputTextItem(value)
          "refusal" -> isRefusalItem(value)
          else -> false
        }
  }

  private fun isOutputTextItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["text"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("output_text") }
  }

  private fun isRefusalItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // A refusal element carries its string under "refusal", not "text", so
    // {"type":"refusal","text":"no"} fails.
    return required(properties["refusal"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("refusal") }
  }

  private fun isFunctionCall(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // arguments must be a JSON string. For example,
    // {"type":"function_call","call_id":"c","name":"f","arguments":{}} fails here, and validate
    // throws.
    return required(properties["arguments"]) { it.asString().isPresent } &&
        required(properties["call_id"]) { it.asString().isPresent } &&
        required(properties["name"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("function_call") } &&
        optional(properties["id"]) { it.asString().isPresent } &&
        optional(properties["namespace"]) { it.asString().isPresent } &&
        optional(properties["status"]) { it == JsonValue.from("in_progress") || it == JsonValue.from("completed") || it == JsonValue.from("incomplete") }
  }

  private fun isFunctionCallOutput(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // Each item is checked on its own, so call_id only has to be a string. Nothing here compares
    // it with the call_id of any function_call item.
    return required(properties["call_id"]) { it.asString().isPresent } &&
        required(properties["output"]) { isFunctionCallOutputOutput(it) } &&
        required(properties["type"]) { it == JsonValue.from("function_call_output") } &&
        optional(properties["id"]) { it.asString().isPresent } &&
        optional(properties["status"]) { it == JsonValue.from("in_progress") || it == JsonValue.from("completed") || it == JsonValue.from("incomplete") }
  }

  private fun isFunctionCallOutputOutput(value: JsonValue): Boolean {
    // An output array may hold input_text and input_image elements but not input_json, unlike user
    // content. An empty array passes for the same reason as user content.
    return value.asString().isPresent || value.asArray().getOrNull()?.all { isFunctionCallOutputItem(it) } == true
  }

  private fun isFunctionCallOutputItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // Dispatch works as for user content items. Any other element type, including output_text,
    // returns false.
    return when (properties["type"]?.asString()?.getOrNull()) {
          "input_text" -> isFunctionCallOutputInputTextItem(value)
          "input_image" -> isFunctionCallOutputInputImageItem(value)
          else -> false
        }
  }

  private fun isFunctionCallOutputInputTextItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["text"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("input_text") }
  }

  private fun isFunctionCallOutputInputImageItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["image_url"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("input_image") } &&
        optional(properties["detail"]) { it == JsonValue.from("low") || it == JsonValue.from("high") || it == JsonValue.from("auto") || it == JsonValue.from("original") }
  }

  private fun isCustomToolCall(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["call_id"]) { it.asString().isPresent } &&
        required(properties["input"]) { it.asString().isPresent } &&
        required(properties["name"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("custom_tool_call") } &&
        optional(properties["id"]) { it.asString().isPresent } &&
        optional(properties["namespace"]) { it.asString().isPresent } &&
        optional(properties["status"]) { it == JsonValue.from("in_progress") || it == JsonValue.from("completed") || it == JsonValue.from("incomplete") }
  }

  private fun isCustomToolCallOutput(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // Mirrors the function call output check with the custom tool type. call_id is again checked
    // only for being a string.
    return required(properties["call_id"]) { it.asString().isPresent } &&
        required(properties["output"]) { isCustomToolCallOutputOutput(it) } &&
        required(properties["type"]) { it == JsonValue.from("custom_tool_call_output") } &&
        optional(properties["id"]) { it.asString().isPresent } &&
        optional(properties["status"]) { it == JsonValue.from("in_progress") || it == JsonValue.from("completed") || it == JsonValue.from("incomplete") }
  }

  private fun isCustomToolCallOutputOutput(value: JsonValue): Boolean {
    // Same element rules as function call output: a string, or an array of input_text and
    // input_image items, where an empty array passes.
    return value.asString().isPresent || value.asArray().getOrNull()?.all { isCustomToolCallOutputItem(it) } == true
  }

  private fun isCustomToolCallOutputItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    // Any element type other than input_text or input_image, or a missing type, makes the whole
    // output invalid.
    return when (properties["type"]?.asString()?.getOrNull()) {
          "input_text" -> isCustomToolCallOutputInputTextItem(value)
          "input_image" -> isCustomToolCallOutputInputImageItem(value)
          else -> false
        }
  }

  private fun isCustomToolCallOutputInputTextItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["text"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("input_text") }
  }

  private fun isCustomToolCallOutputInputImageItem(value: JsonValue): Boolean {
    val properties = value.asObject().getOrNull() ?: return false
    return required(properties["image_url"]) { it.asString().isPresent } &&
        required(properties["type"]) { it == JsonValue.from("input_image") } &&
        optional(properties["detail"]) { it == JsonValue.from("low") || it == JsonValue.from("high") || it == JsonValue.from("auto") || it == JsonValue.from("original") }
  }
}

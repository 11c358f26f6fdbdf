/*
 * Checks several small client pieces in one test: UTF-8 size counting, the scoring visitors for
 * choice instructions and tool choices, validations that throw OpenAIInvalidDataException, a JSON
 * request body's bytes and length, and the parsing of two delete responses. The response helper
 * lets the handlers run on a canned string with no network, and a truncated body shows that a
 * parse error comes back wrapped.
 */
package com.openai

import com.openai.core.JsonValue
import com.openai.core.http.Headers
import com.openai.core.http.HttpResponse
import com.openai.core.http.utf8Size
import com.openai.core.jsonMapper
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.DecisionQuestionInputPart
import com.openai.models.DecisionQuestionInputText
import com.openai.models.admin.organization.externalstorage.ExternalStorageDeleted
import com.openai.models.admin.organization.projects.groups.roles.RoleDeleteResponse
import com.openai.models.decisions.ChoiceInstructionsValidityVisitor
import com.openai.models.decisions.DecisionCreateParams.Question.Choice.Instructions
import com.openai.models.live.DecisionInputItemValidation
import com.openai.models.live.ToolChoiceValidityVisitor
import com.openai.models.live.ToolValidateVisitor
import com.openai.services.blocking.admin.organization.ExternalStorageCreateJsonBody
import com.openai.services.blocking.admin.organization.ExternalStorageDeleteJsonHandler
import com.openai.services.blocking.admin.organization.projects.groups.RoleDeleteJsonHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class OpenAiPiecesTest {

    /**
     * Fakes a 200 reply with empty headers. Each body() call makes a fresh stream over the given
     * string, so a handler can read it from the start.
     */
    private fun response(json: String) =
        object : HttpResponse {
            override fun statusCode() = 200
            override fun headers() = Headers.builder().build()
            override fun body() = json.byteInputStream()
            override fun close() {}
        }

    @Test
    fun scoresValidatesSerializesAndParses() {
        // a, é, € and 😀 take 1, 2, 3 and 4 bytes in UTF-8, which gives 10.
        assertEquals(10L, utf8Size("aé€😀"))

        val part = DecisionQuestionInputPart.ofInputText(DecisionQuestionInputText.builder().text("pick").build())
        assertEquals(1, Instructions.ofString("pick").accept(ChoiceInstructionsValidityVisitor()))
        // each text part scores its text and its type
        assertEquals(4, Instructions.ofDecisionQuestionInputParts(listOf(part, part)).accept(ChoiceInstructionsValidityVisitor()))
        // A shell choice scores 1 as an object whose type is shell, but 0 as the bare string
        // "shell".
        assertEquals(1, ToolChoiceValidityVisitor().visitSpecificShell(JsonValue.from(mapOf("type" to "shell"))))
        assertEquals(0, ToolChoiceValidityVisitor().visitSpecificShell(JsonValue.from("shell")))

        // A web search tool whose type is not the expected one must be rejected by throwing, not
        // by a score.
        assertThrows(OpenAIInvalidDataException::class.java) {
            ToolValidateVisitor().visitWebSearch(JsonValue.from(mapOf("type" to "x")))
        }
        // The role user passes without throwing, while the unknown role robot below must throw.
        DecisionInputItemValidation.validate(mapOf("role" to JsonValue.from("user"), "content" to JsonValue.from("hi")))
        assertThrows(OpenAIInvalidDataException::class.java) {
            DecisionInputItemValidation.validate(mapOf("role" to JsonValue.from("robot"), "content" to JsonValue.from("hi")))
        }

        val body = ExternalStorageCreateJsonBody(jsonMapper(), mapOf("bucket" to "b"))
        // {"bucket":"b"} is 14 ASCII characters, so the declared length of 14 equals both its
        // character and its byte count.
        assertEquals("""{"bucket":"b"}""", String(body.content().readBytes()))
        assertEquals(14L, body.contentLength())

        val deleted = ExternalStorageDeleteJsonHandler(jsonMapper())
            .handle(response("""{"id":"es_1","object":"organization.external_storage.deleted","deleted":true}""")) as ExternalStorageDeleted
        assertEquals("es_1", deleted.id())
        assertEquals(true, deleted.deleted())
        // The role delete JSON has no id, yet it still parses; only deleted is read back.
        val role = RoleDeleteJsonHandler(jsonMapper()).handle(response("""{"object":"group.role.deleted","deleted":true}""")) as RoleDeleteResponse
        assertEquals(true, role.deleted())
        // A lone "{" is truncated JSON, so the mapper fails and the handler's catch rethrows that
        // as OpenAIInvalidDataException.
        assertThrows(OpenAIInvalidDataException::class.java) { RoleDeleteJsonHandler(jsonMapper()).handle(response("{")) }
    }
}

/*
 * A marker on three exception types. A catch site can single these out from other
 * IllegalArgumentException and IllegalStateException errors by type.
 */
package com.openai.core.http

internal sealed interface WebSocketWriteNotAttempted {
    class Message(message: String) :
        IllegalArgumentException(message),
        WebSocketWriteNotAttempted

    class Busy(message: String) :
        IllegalStateException(message),
        WebSocketWriteNotAttempted

    class Closed(message: String) :
        IllegalStateException(message),
        WebSocketWriteNotAttempted
}

package com.openai.helpers

/** No-op completion used by finishWrite. */
private object FinishWriteNoOp : () -> Unit {
    /**
     * Stateless, so this one shared instance serves every finished write.
     */
    override fun invoke() {}
}

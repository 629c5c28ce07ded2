package com.dortavo.worker.port

/**
 * Renders one payload into the job's folder of the workspace, reporting progress as it goes.
 */
interface RenderPipeline {
    fun execute(payload: RenderPayload, onProgress: (RenderProgress) -> Unit)
}

package com.torrotro.deployit.task

/** Finds one block of an archived task: the task's id and the block's id. */
class ArchivedBlockSearchParameters(val taskId: String, val blockId: String)

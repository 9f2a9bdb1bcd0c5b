package com.torrotro.deployit.support.report

/** An archived deployment task of a top application, as the reporting database holds it: its id and how long it ran. */
case class TopTaskData(taskId: String, durationMillis: Long)

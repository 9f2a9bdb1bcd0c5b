package com.torrotro.deployit.task.archive.analytics

object StandardDeviationBucketsComputeUtility {

  // Bins bounded by the positive points mean + k * stddev (k = -2..2), open at both ends
  def bins(mean: Double, stddev: Double): List[(Option[Int], Option[Int])] = {
    // Example: mean 10, stddev 4 gives points 2, 6, 10, 14, 18. A point at or below 0 is dropped,
    // and 0.5 truncates to 0.
    val list = (-2 to 2)
      .map(i => mean + (i * stddev))
      .filter(_ > 0)
      .map(d => Some(d.toInt))
      .toList
    // The None ends leave the lowest and highest bins unbounded. With stddev 0, all five points
    // are equal, so the inner bins have zero width.
    val all =  None :: list ::: List(None)
    all.sliding(2).map { case List(a, b) => (a, b) }.toList
  }

}

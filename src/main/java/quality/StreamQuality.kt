package quality

/** The quality of a channel's stream: its HIGH or its LOW bit rate. */
enum class StreamQuality { HIGH, LOW }

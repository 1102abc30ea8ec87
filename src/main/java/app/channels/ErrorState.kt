package app.channels

/**
 * Why the last config or API load failed: no usable network (or a network-level exception), or a
 * server/API fault. NetworkHelper.classifyError picks one and showErrorState shows its texts.
 */
enum class ErrorState {
    CONNECTION_FAILED,
    API_FAILED
}

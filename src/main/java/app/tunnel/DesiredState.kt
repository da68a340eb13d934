package app.tunnel

/** Whether the user wants the tunnel up. */
enum class DesiredState { RUNNING, STOPPED }

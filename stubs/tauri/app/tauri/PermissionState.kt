// Stand-in for the Tauri app host's permission state (the host is not served).
package app.tauri

enum class PermissionState { GRANTED, DENIED, PROMPT }

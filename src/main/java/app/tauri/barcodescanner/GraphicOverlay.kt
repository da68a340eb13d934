package app.tauri.barcodescanner

import android.content.Context
import android.view.View

/** The transparent view drawn over the camera preview while the scanner is open. */
class GraphicOverlay(context: Context) : View(context)

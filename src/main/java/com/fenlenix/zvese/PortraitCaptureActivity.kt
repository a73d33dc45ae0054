/*
 * Declares a distinct activity class that inherits the library's CaptureActivity barcode-scanning
 * behavior unchanged.
 */
package com.fenlenix.zvese

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()

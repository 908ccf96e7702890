package dev.ralvira.masterskaya_network

import com.journeyapps.barcodescanner.CaptureActivity

/** The scan screen for pairing codes, opened by the pairing channel's "scan". */
class PairingCaptureActivity : CaptureActivity()

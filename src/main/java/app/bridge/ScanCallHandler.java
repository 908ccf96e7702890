/*
 * Answers channel calls for pairing and vault work. Under kind 0, the scan method opens a QR-only
 * camera scanner, which uses PairingCaptureActivity and request code 7210. Other methods go to the
 * activity's mainExecutor as VaultPhotoTask kind 1. Every other kind sends all calls to
 * VaultPhotoTask kind 0. Under kind 0, scanCallback on the activity holds the pending scan
 * callback, so a scan cannot start while it is set.
 */
package app.bridge;

import E.CallPayload;
import app.device.FenlaNix;
import com.google.zxing.integration.android.IntentIntegrator;
import dev.ralvira.masterskaya_network.MainActivity;
import dev.ralvira.masterskaya_network.PairingCaptureActivity;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;
import r0.ResultCallback;

public final class ScanCallHandler implements s0.CallHandler {
	public final int kind;
	public final MainActivity activity;
	public final FenlaNix registrar;

	public ScanCallHandler(final MainActivity activity, final FenlaNix registrar, final int kind) {
		this.kind = kind;
		this.activity = activity;
		this.registrar = registrar;
	}

	@Override
	public final void handleCall(final CallPayload call, final ResultCallback callback) {
		switch (kind) {
			case 0: {
				Intrinsics.checkNotNullParameter(call, "call");
				if (Intrinsics.areEqual(call.first, "scan")) {
					final MainActivity act = activity;
					// A second scan while one is pending gets pairing_scan_busy, and the first
					// callback stays in place.
					if (act.scanCallback != null) {
						callback.error("pairing_scan_busy", "Камера уже открыта", null);
					} else {
						// The callback is set before the scanner launches, and while it is set,
						// further scan calls are refused above.
						act.scanCallback = callback;
						try {
							final IntentIntegrator scanner = new IntentIntegrator(act);
							scanner.setRequestCode(7210);
							scanner.setCaptureActivity(PairingCaptureActivity.class);
							scanner.setDesiredBarcodeFormats(Arrays.asList("QR_CODE"));
	                        scanner.addExtra("PROMPT_MESSAGE", "Наведите камеру на код Таксофона на компьютере");
	                        scanner.addExtra("BEEP_ENABLED", Boolean.FALSE);
	                        scanner.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.TRUE);
	                        scanner.addExtra("BARCODE_IMAGE_ENABLED", Boolean.FALSE);
							scanner.initiateScan();
						} catch (final java.lang.Exception ignored) {
							// Clearing it after a failed launch lets a later scan be tried, and
							// this callback gets pairing_camera_unavailable instead.
							act.scanCallback = null;
							callback.error("pairing_camera_unavailable", "Не удалось открыть камеру для сканирования", null);
						}
					}
				} else {
					final MainActivity act = activity;
					// The call, registrar, activity and callback go to the task, and handleCall
					// returns without replying itself.
					act.mainExecutor.execute(new VaultPhotoTask(call, registrar, act, callback, 1));
				}
				return;
			}
			default: {
				Intrinsics.checkNotNullParameter(call, "call");
				final MainActivity act = activity;
				act.mainExecutor.execute(new VaultPhotoTask(call, registrar, act, callback, 0));
				return;
			}
		}
	}
}

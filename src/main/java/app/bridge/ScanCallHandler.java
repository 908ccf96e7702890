package app.bridge;

import E.a_2;
import E.e_2;
import dev.ralvira.masterskaya_network.MainActivity;
import dev.ralvira.masterskaya_network.PairingCaptureActivity;

import java.util.Arrays;

/**
 * Kind 0 opens the pairing camera for "scan" and sends every other method to a VaultPhotoTask with
 * mode 1. Other kinds always use mode 0.
 */
public final class ScanCallHandler implements s0.j_2 {
	public final int kind;
	public final MainActivity activity;
	public final e_2 registrar;

	public ScanCallHandler(final MainActivity activity, final e_2 registrar, final int kind) {
		this.kind = kind;
		this.activity = activity;
		this.registrar = registrar;
	}

	@Override
	public final void d(final a_2 call, final r0.j_2 callback) {
		switch (kind) {
			case 0: {
				final int i = MainActivity.ZERO;
				K0.i_2.e(call, "call");
				if (K0.i_2.a(call.c, "scan")) {
					final MainActivity act = activity;
					// Only one scan may be pending at a time. A stored scanCallback means the
					// camera is already open, so a second caller gets pairing_scan_busy.
					if (act.scanCallback != null) {
						callback.a("pairing_scan_busy", "Камера уже открыта", null);
					} else {
						// This is set before launching so that overlapping calls are refused. The
						// catch clears it, so a failed launch does not block later scans.
						act.scanCallback = callback;
						try {
							final R.a_2 scanner = new R.a_2(act);
							scanner.e = 7210;
							scanner.d = PairingCaptureActivity.class;
							scanner.c = Arrays.asList("QR_CODE");
	                        scanner.b.put("PROMPT_MESSAGE", "Наведите камеру на код Таксофона на компьютере");
	                        scanner.b.put("BEEP_ENABLED", Boolean.FALSE);
	                        scanner.b.put("SCAN_ORIENTATION_LOCKED", Boolean.TRUE);
	                        scanner.b.put("BARCODE_IMAGE_ENABLED", Boolean.FALSE);
							scanner.a();
						} catch (final java.lang.Exception ignored) {
							act.scanCallback = null;
							callback.a("pairing_camera_unavailable", "Не удалось открыть камеру для сканирования", null);
						}
					}
				} else {
					final MainActivity act = activity;
					// Vault calls are handed to mainExecutor together with the callback rather
					// than being answered here.
					act.mainExecutor.execute(new VaultPhotoTask(call, registrar, act, callback, 1));
				}
				return;
			}
			default: {
				final int i = MainActivity.ZERO;
				K0.i_2.e(call, "call");
				final MainActivity act = activity;
				act.mainExecutor.execute(new VaultPhotoTask(call, registrar, act, callback, 0));
				return;
			}
		}
	}
}

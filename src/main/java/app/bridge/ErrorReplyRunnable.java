/*
 * Sends one fixed reply to a ResultCallback. Kinds 0 to 5 each report their own error code and
 * user-facing Russian message with no details, and any other kind reports success.
 */
package app.bridge;

import r0.ResultCallback;

public final class ErrorReplyRunnable implements Runnable {
	public final int kind;
	public final ResultCallback result;

	public ErrorReplyRunnable(final ResultCallback result, final int kind) {
		this.kind = kind;
		this.result = result;
	}

	@Override
	public final void run() {
		final ResultCallback result = this.result;
		switch (kind) {
			case 0: {
				result.error("UPDATE_STATE_FAILED", "Не удалось получить статус проверки", null);
				return;
			}
			case 1: {
				result.error("device_vault_unavailable", "Защищённое хранилище устройства недоступно", null);
				return;
			}
			case 2: {
				result.error("pairing_code_unavailable", "Не удалось прочитать код подключения", null);
				return;
			}
			case 3:
				// This is the only error that ChannelCallRunnable's photo branch reports, whatever
				// the exception was.
				result.error("PHOTO_UNAVAILABLE", "Нет доступа к оригиналу, снимок изменён или превышает 25 МиБ. Обновите каталог и проверьте разрешения.", null);
				return;
			case 4:
				result.error("SPEECH_MODEL_WAITING", "Загрузка голосовой модели приостановилась. Android продолжит её. Проверьте сеть и снова нажмите микрофон.", null);
				return;
			case 5:
				result.error("SPEECH_MODEL", "Не удалось подготовить модель. Загрузка сохранена: проверьте интернет и повторите", null);
				return;
			default:
				// Kinds outside 0 to 5 report success with true instead of an error.
				result.success(Boolean.TRUE);
				return;
		}
	}
}

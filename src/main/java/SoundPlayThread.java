/** Plays one sound effect off the caller's thread: playSoundEffect(slot, effect, volume). */
final class SoundPlayThread extends Thread {
	private final SoundPlayer player;
	private final int slot;
	private final int effect;
	private final int volume;

	SoundPlayThread(SoundPlayer player, int slot, int effect, int volume) {
		this.player = player;
		this.slot = slot;
		this.effect = effect;
		this.volume = volume;
	}

	public void run() {
		this.player.playSoundEffect(this.slot, this.effect, this.volume);
	}
}

/*
 * A runnable whose run only pauses its thread for ten milliseconds and ignores interruption.
 */
package unnamed;

public class MusicTask implements Runnable {

	private String path; // Путь к файлу данных
	
	public MusicTask(String path) {
		this.path = path;
	}
	
	public void run() {
		try {
			Thread.sleep(10);
		} catch(InterruptedException ie) {}
	}
}

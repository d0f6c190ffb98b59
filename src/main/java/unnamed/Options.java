package unnamed;

/**
 * Класс настроек приложения
 */
public class Options {

	/**
	 * All flags default to false until loaded from storage.
	 */
	private boolean help = false; // Показывть подсказки
	private boolean music = false; // Играть музыку
	private boolean sound = false; // Задействовать звуковые эффекты

	/**
	 * Узнать: разрешено ли отображать подсказки
	 * 
	 * @return true - подсказки разрешены, false - нет
	 */
	public boolean getHelp() {
		return help;
	}

	/**
	 * Установить разрешение отображения подсказок
	 * 
	 * @param help
	 *            Разрешение
	 */
	public void setHelp(boolean help) {
		this.help = help;
	}

	/**
	 * Узнать: разрешен ли вывод музыки
	 * 
	 * @return true - разрешен, false - нет
	 */
	public boolean getMusic() {
		return music;
	}

	/**
	 * Установить разрешение вывода музыки
	 * 
	 * @param music
	 *            Разрешение
	 */
	public void setMusic(boolean music) {
		this.music = music;
	}

	/**
	 * Узнать: разрешен ли вывод звуковых сигналов
	 * 
	 * @return true - разрешен, false - нет
	 */
	public boolean getSound() {
		return sound;
	}

	/**
	 * Установить разрешение вывода звуковых сигналов
	 * 
	 * @param sound
	 *            Разрешение
	 */
	public void setSound(boolean sound) {
		this.sound = sound;
	}

	/**
	 * Преобразует все параметры в строку
	 */
	public String toString() {
		// Help is not included; the output covers only music (S) and sound (V).
		return new StringBuffer().append("S=").append(music).append(" V=")
				.append(sound).toString();
	}
}

package Mivaria;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameCanvas;
import unnamed.Options;
import unnamed.SplashCanvas;

/**
 * MIDlet entry point: owns the Display, the main menu, the shared Options and the record store
 * that persists them.
 */
public class Main extends MIDlet implements CommandListener {

	/*
	 * Статические данные
	 */
	private static final String[] menuItems = new String[]{"New game", "Options", "About"}; // Пунткы меню
	private Image[] menuIcons; // Иконки меню
	/*
	 * Данные меню
	 */
	private List menu; // Меню

	/*
	 * Данные команд
	 */
	private Command okCommand, exitCommand, backCommand;

	/**
	 * Set in the constructor so canvases can return to the menu via getInstance().display()
	 * without holding their own reference.
	 */
	private static Main instance = null; // Ссылка на экземпляр MIDlet-а
	private Display midletDisplay; // Ссылка на обьект Display для управления экранами

	/*
	 * Данные предупреждения
	 */
	private Alert warningAlert; // Предупреждение

	/*
	 * Ошибки
	 */
	private Alert errorAlert;

	// Ссылка на игровой экран
	private GameCanvas gameScreen;

	/*
	 * Данные настроек
	 */
	private Options options = new Options(); // Настройки

	// Форма настроек
	private Form optionsForm;
	// Выбор помощи
	private ChoiceGroup helpChoice;

	/*
	 * Информационная форма
	 */
	private Form infoForm;

	/*
	 * Форма "О программе"
	 */
	private Form aboutForm;
	/*
	 * Информация о программе
	 */
	private final String appName = "MivaRia";
	// Ссылка на хранилище настроеек
	private RecordStore recordStore;

	/**
	 * Returns null until the constructor has run.
	 */
	public static Main getInstance() {
		return instance;
	}

	public void display() {
		midletDisplay.setCurrent(menu);
	}

	public Main() {
		// Получаем рабочий дисплей
		midletDisplay = Display.getDisplay(this);
		// Сохраняем ссылку на себя
		instance = this;
		// Инициируем начальные данные
		okCommand = new Command("Ok", Command.OK, 1);
		exitCommand = new Command("Exit", Command.EXIT, 2);
		backCommand = new Command("Back", Command.BACK, 3);
		warningAlert = new Alert("Warning");
		errorAlert = new Alert("Error");
		// Загрузка иконок
		menuIcons = new Image[menuItems.length];
		// If any icon fails to load, the remaining entries stay null and the list shows those
		// items without icons.
		try {
			menuIcons[0] = Image.createImage("/Mivaria/Im/New.PNG");
			menuIcons[1] = Image.createImage("/Mivaria/Im/Options.PNG");
			menuIcons[2] = Image.createImage("/Mivaria/Im/About.PNG");
		} catch (IOException e) {
		}
		// Создание меню
		menu = new List("MivaRia!", Choice.IMPLICIT, menuItems, menuIcons);
	}

	/**
	 * Commands are added here rather than in the constructor, so a repeated startApp after a pause
	 * adds them again to the same list.
	 */
	public void startApp() {
		// Устанавливаем команды для меню
		menu.addCommand(okCommand);
		menu.addCommand(exitCommand);
		menu.setCommandListener(this);
		// A resume after a pause keeps the screen that was shown.
		if (midletDisplay.getCurrent() != null)
			return;
		// Отображаем заставку при старте
		startSplash();
		// Loading runs after the splash thread has started, so the splash's music check can read
		// options before the stored values arrive.
		loadStorage();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	/*
	 * Обработчик нажатий пользователя
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (displayable == menu) {
			if (command == exitCommand) {
				// Пользователь решил закончить работу приложения
				destroyApp(false); // Подготовить приложение к закрытию
				this.notifyDestroyed(); // Уничтожить
			} else if (command == okCommand || command == List.SELECT_COMMAND) {
				// Пользователь принял свой выбор
				switch (menu.getSelectedIndex()) {
				// Cases follow the order of menuItems: 0 New game, 1 Options, 2 About.
				case 0:
					startGame(); // Начать игру
					break;
				case 1:
					midletDisplay.setCurrent(optionsScreen()); // Вывод на экран настроек
					break;
				case 2: // Вывод на экран "Об авторе"
					midletDisplay.setCurrent(aboutScreen());
					break;
				}
			}
		} else if (displayable == gameScreen) {
			// Пользователь нажал команду в игровом режиме
			if (command == backCommand)
				midletDisplay.setCurrent(menu); // Вернуться в меню
			// The game canvas registers itself as its own listener, so this branch only runs if
			// that listener is replaced.
			if (command == okCommand) {
				midletDisplay.setCurrent(menu); // Вернуться в меню
			}
		} else if (displayable == optionsForm) {
			// Пользователь что-то сделал в форме настройки
			if (command == okCommand) {
				// Сохранить настройки
				if (helpChoice.getSelectedIndex() == 1)
					options.setHelp(false);
				else
					options.setHelp(true);
				// Setting the menu first makes it the screen shown once the alert times out after
				// 1000 ms.
				midletDisplay.setCurrent(menu);
				// Сохраняем настройки
				saveOptions();
				Alert alert = new Alert("Save");
				alert.setType(AlertType.INFO);
				alert.setString("Option saved...");
				alert.setTimeout(1000); // Задержка в 1 секунду
				midletDisplay.setCurrent(alert);
			}
			if (command == backCommand)
				midletDisplay.setCurrent(menu); // Вернуться в меню
		} else if (displayable == infoForm) {
			if (command == backCommand)
				midletDisplay.setCurrent(menu); // Вернуться в меню
		} else if (displayable == aboutForm)
			if (command == backCommand)
				midletDisplay.setCurrent(menu);

	}

	/**
	 * Загрузка и вывод экрана приветствия
	 */
	private void startSplash() {
		// Each fresh canvas owns its images, so garbage is collected first to free memory from
		// earlier screens.
		System.gc();
		SplashCanvas splash = new SplashCanvas(this);
		midletDisplay.setCurrent(splash);
		new Thread(splash).start();
	}

	/**
	 * Загрузка и вывод игрового экрана
	 */
	private void startGame() {
		System.gc();
		gameScreen = new GameCanvas(this);
		midletDisplay.setCurrent(gameScreen);
		// The canvas runs its own animation loop on this thread; a new GameCanvas and thread are
		// created for every new game.
		new Thread(gameScreen).start();
	}

	/**
	 * Загрузка и вывод экрана настроек
	 * 
	 * @return Экран настроек
	 */
	private Screen optionsScreen() {
		System.gc();
		// The form is built once; later calls reuse it and show the current help value.
		if (optionsForm == null) {
			optionsForm = new Form("Options");
			helpChoice = new ChoiceGroup("Help:", Choice.EXCLUSIVE);
			helpChoice.append("On", null);
			helpChoice.append("Off", null);
			// Вносим в форму
			optionsForm.append(helpChoice);
			// Добавляем стандартные комманды
			optionsForm.addCommand(okCommand);
			optionsForm.addCommand(backCommand);
			// Иницируем обработчик решений пользователя
			optionsForm.setCommandListener(this);
		}
		// Выбираем соответствующее значение
		if (options.getHelp() == true)
			helpChoice.setSelectedIndex(0, true);
		else
			helpChoice.setSelectedIndex(1, true);
		return optionsForm;
	}

	/**
	 * Возвращает настройки
	 * 
	 * @return Настройки приложения
	 */
	public Options getOptions() {
		return options;
	}

	/**
	 * Возвращает форму "Об авторе"
	 * 
	 * @return Форма
	 */
	private Screen aboutScreen() {
		System.gc();
		// Built on first request and reused afterwards.
		if (aboutForm == null) {
			aboutForm = new Form("About");
			// Автор и программист
			aboutForm.append(new StringItem("Author and programming: ", "John Doe (email: author@example.com, phone: +00(000) 000-00-00)"));
			// Графика
			aboutForm.append(new StringItem("Graphics: ", "John Doe (author@example.com), Jane Roe."));
			// Устанаваливаем команду "Назад"
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);
		}
		return aboutForm;
	}

	/**
	 * Загрузка настроек из хранилища
	 */
	private void loadStorage() {
		// Open, load and close are paired so the store is never left open between operations.
		System.gc();
		openStore();
		loadOptions();
		closeStore();
	}

	/**
	 * Открытие хранилища настроек
	 */
	public void openStore() {
		try {
			// Creates the store if absent; on failure recordStore becomes null and callers skip
			// their work.
			recordStore = RecordStore.openRecordStore(appName, true);
		} catch (RecordStoreException e) {
			errorAlert.setString("Could not access options storage.");
			midletDisplay.setCurrent(errorAlert);
			recordStore = null;
		}
	}

	/**
	 * Загрузка настроек
	 */
	public void loadOptions() {
		if (recordStore != null) {
			try {
				// Only record ID 1 is used. A missing record or a length other than 3 leaves the
				// defaults (all false) in place.
				byte[] data = recordStore.getRecord(1);
				// Проверка на достоверность
				if (data.length == 3) {
					// Установка полей данных
					if (data[0] == 0)
						options.setHelp(false);
					else
						options.setHelp(true);
					// Any nonzero byte counts as true; saveOptions writes only 0 or 1.
					if (data[1] == 0)
						options.setMusic(false);
					else
						options.setMusic(true);
					if (data[2] == 0)
						options.setSound(false);
					else
						options.setSound(true);
				}
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Сохранение настроек
	 */
	public void saveOptions() {
		System.gc();
		// Открываем хранилище
		openStore();
		if (recordStore != null) {
			// Формируем данные для хранения
			byte[] data = new byte[3];
			// Layout: byte 0 help, byte 1 music, byte 2 sound, matching loadOptions.
			data[0] = (byte) (options.getHelp() == true ? 1 : 0);
			data[1] = (byte) (options.getMusic() == true ? 1 : 0);
			data[2] = (byte) (options.getSound() == true ? 1 : 0);
			// Помещаем данные в хранилище
			try {
				// The first save has no record 1, so InvalidRecordIDException routes to addRecord.
				// In a new store that record gets ID 1.
				recordStore.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				// Добавление записи
				try {
					recordStore.addRecord(data, 0, data.length);
				} catch (RecordStoreException ex) {
					errorAlert.setString("Could not add options record.");
					midletDisplay.setCurrent(errorAlert);
				}
			} catch (RecordStoreException e) {
				errorAlert.setString("Could not save options.");
				midletDisplay.setCurrent(errorAlert);
			}
		}
		// Сохранили - закрываем!
		closeStore();
	}

	/**
	 * Закрытие хранилища настроек
	 */
	public void closeStore() {
		// Закрываем хранилище настроек
		if (recordStore != null)
			try {
				// Cleared only when close succeeds; after a failed close recordStore still points
				// at the store.
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (RecordStoreException e) {
				errorAlert.setString("Could not close options storage.");
				Display.getDisplay(this).setCurrent(errorAlert);
			}
	}
}

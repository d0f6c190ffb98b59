package unnamed;

import Mivaria.Main;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Intro screen: the logo moves up from below, then control passes to the menu.
 */
public class SplashCanvas extends Canvas implements Runnable {
	/*
	 * Ссылка на "выбиратель"
	 */
	private Main main;

	/*
	 * Изображение перед лошадью
	 */
	private Image leftBackground;

	/*
	 * изображение после лошади
	 */
	private Image rightBackground;

	/*
	 * Логотип автора
	 */
	private Image logo;

	/*
	 * Смешение логотипа
	 */
	
	private int logoY = 4096;
	
	/*
	 * Заставка проиграна и закочилась?
	 */
	private volatile boolean introDone = false;
	
	/**
	 * Fills only the current clip, so a partial repaint clears just its region.
	 */
	public void clearBackground(Graphics g) {
	
		  int x = g.getClipX ();
		  int y = g.getClipY ();
		  int h = g.getClipHeight ();
		  int w = g.getClipWidth ();
		  int c = g.getColor ();
		  //рИСУЕМ ЭТО
		  g.setColor(0xFFFFFF);
		  g.fillRect (x, y, w, h);
		  g.setColor (c);
	}
	
	public SplashCanvas(Main midlet) {
		// Сохраняем ссылку на "выбиратель"
		main = midlet;

		// Загружаем графику
		try {
			leftBackground = Image.createImage("/Mivaria/Im/BackGround1.PNG");
			rightBackground = Image.createImage("/Mivaria/Im/BackGround2.PNG");
			logo = Image.createImage("/Mivaria/Im/Logo.PNG");
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * Процедура выполняется для каждого кадра анимации
	 */
	public void paint(Graphics graphics) {
		// Очищаем изображение
		clearBackground(graphics);
		// Выводим логотип
		//подъем лошади
		graphics.drawImage(leftBackground,
				(graphics.getClipWidth()
						- (leftBackground.getWidth() + rightBackground
								.getWidth())) / 2 + 1, (graphics
						.getClipHeight() - leftBackground.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
		//правая лошадь
		graphics.drawImage(rightBackground,
				(graphics.getClipWidth()
						- (leftBackground.getWidth() + rightBackground
								.getWidth())) / 2 - 1 
								+ rightBackground.getWidth(),
				(graphics.getClipHeight() - rightBackground.getHeight()) / 2,
				Graphics.TOP | Graphics.LEFT);
		//уникальная надпись
		graphics.drawImage(logo, (graphics.getClipWidth() - logo.getWidth()) / 2, logoY,
				Graphics.TOP | Graphics.LEFT);
		/*
		 * Автор ЛОГО на месте?
		 */
		if(logoY < (graphics.getClipHeight() - logo.getHeight()) / 2)
			introDone = true;
		// The start value 4096 is pulled down to the screen height on the first paint, so the logo
		// enters from the bottom edge.
		if(logoY > graphics.getClipHeight())
			logoY = graphics.getClipHeight();
		

	}

	/*
	 * Процедура выполняется при запуске заставки
	 */
	public void run() {
		// Включаем мзыку, если половчак пользователя сделал так
		if (main.getOptions().getMusic() == true)
			new Thread(new MusicTask("/Mivaria/Mus/Intro.mid")).start();
		// выбираемся
		while(!introDone) {
			// One pixel per 10 ms tick; on a 320-pixel clip the logo takes about 3 seconds to
			// reach the middle.
			logoY--;
			
			try {
                Thread.sleep(10);
            } catch (InterruptedException ie) {}
            // Перерисовывание экрана
            repaint();
		}
		// Holds the finished frame for half a second before switching to the menu.
		try {
            Thread.sleep(500);
        } catch (InterruptedException ie) {}
        // переход в меню
        // Переключение на основной экран
        Main.getInstance().display();
	}
}

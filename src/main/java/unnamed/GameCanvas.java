package unnamed;

import Mivaria.Main;

import java.io.IOException;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Knight's-tour style game on an 8x8 board. Board values: -1 marks a cell the player may pick, 0 a
 * free cell, and a value above 0 the move number that took the cell.
 */
public class GameCanvas extends Canvas implements CommandListener, Runnable {
	//выходная ссылка
	private Main main;
	//конь ходит как захочет
	private Random random;
	//конец выбора
	private volatile boolean finished = false;
	/*
	 * Вектор 8 на 8
	 */
	private byte board[][] = new byte[8][8];
	
	/*
	 * Позиция курсора
	 */
	private int col;
	/**
	 * Cursor coordinates, always kept within 0..7 by handleKey.
	 */
	private int row;
	
	/*
	 * Счётчик ходов
	 */
	private byte moveCount = 0;
	
	/*
	 * Для роста квадрата
	 */
	private int pulse = 0;
	
	/*
	 * Где мы были до нажатия
	 */
	private int prevCol = -1;
	/**
	 * -1 means no move yet, so the first selection on any -1 cell is accepted.
	 */
	private int prevRow = -1;
	
	/*
	 * Состояние?
	 */
	private boolean pendingFlag =false;
	
	/*
	 * Состояние окончено? то или другое?
	 */
	private byte state = 0;
	
	/*
	 * "Табло"
	 * Выскокальзывае плашка на сколько сдохли
	 */
	public short slide = 0;
	
	/*
	 * Рисунки из жизни
	 */
	public Image loseImage;
	public Image winImage;
	
	/**
	 * Uses type BACK as well; it is added only after the end banner has slid in.
	 */
	private Command okCommand;
	private Command backCommand;
	
	/*
	 * Помогашка
	 * Очищает фоновое изображение
	 */
	public void clearBackground(Graphics g) {
		  int x = g.getClipX();
		  int y = g.getClipY();
		  int h = g.getClipHeight();
		  int w = g.getClipWidth();
		  int c = g.getColor();
		  //рИСУЕМ ЭТО
		  g.setColor(0xFFFFFF);
		  g.fillRect (x, y, w, h);
		  g.setColor (c);
	}
	/*
	 * Конструктор
	 */
	public GameCanvas(Main midlet) {
		//Сохраняем ссылку на origin
		main = midlet;
		
		//Добавляем команду назад
		backCommand = new Command("Back", Command.BACK, 3);
		
		//Добавляем команду ок
		okCommand = new Command("Ok", Command.BACK, 3);
		
		//конь 
		random = new Random(new Date().getTime());
		
		//заполняем доску 8 на 8
		for (int n = 0; n < 8; n++) {
			// Every cell starts at -1, so any cell is a legal first choice.
			for (int m = 0; m < 8; m++) {
				/*
				 * Присваиваем значение пустоты
				 */
				board[n][m] = -1;				
			}
		}
		
		// Загружаем графику
		try {
			loseImage = Image.createImage("/Mivaria/Im/GameOver.PNG");
			winImage = Image.createImage("/Mivaria/Im/Winner.PNG");
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		
		//Помещаем команду назад
		this.addCommand(backCommand);
		this.setCommandListener(this);
		
		//случайные числа для позиции (результат не используется)
		int x = random.nextInt() % 7;
		if(x < 0)
			x = -x;
		
		int y = random.nextInt() % 7;
		if(y < 0)
			y = -y;
	}
	
	// Через каждый промежуток времени паинт вызывается вновь и вновь. Да!!! ТАК!!!
	
	public void paint(Graphics g) {
		int ind;
		// Стираем изображение
		clearBackground(g);
		
		// Выводим игровое поле
		
		//рисуем доску 8 на 8
		g.setColor(128, 128, 128);
		
		/*
		 * Вычисляем размер ячейки по высоте или по ширине?
		 */
		int cIndent = g.getClipHeight();
		if(cIndent > g.getClipWidth())
			cIndent = g.getClipWidth();
		// Square cells sized from the shorter side; e.g. 240x320 gives 30-pixel cells and a
		// 240-pixel board.
		cIndent /= 8;
		
		/*
		 * Проводим линии на доске
		 */
		for(ind = 0; ind <= 8; ind++) {
			// горизонтальная линия
			g.drawLine(0, ind * cIndent, cIndent * 8, ind * cIndent);
			// Вертикальная линия
			g.drawLine(ind * cIndent, 0, ind * cIndent, cIndent * 8);
		}
		
		/*
		 * Рисуем клетки и конька
		 */
		g.setColor(0, 0, 0);
		//загружаем вектор
		for (int n = 0; n < 8; n++) {
			for (int m = 0; m < 8; m++) {
				//учитываем какая ячейка последняя ставилась
				if (n == prevCol && m == prevRow)
					g.setColor(0, 85, 225);
				else
					g.setColor(100, 100, 100);
				//если занята ходом
				if (board[n][m] > 0)
					g.fillRect(cIndent * n + 2, cIndent * m + 2, cIndent -3, cIndent -3);
				if (main.getOptions().getHelp() == true)
					//подсказки
					if(board[n][m] == -1) {
						g.setColor(0, 175, 0);
						g.fillRect(cIndent * n + 2, cIndent * m + 2, cIndent -3, cIndent -3);
					}
			}
		}
		// Рисуем конька
		if(pulse++ > cIndent / 2)
			pulse = 0;
		// pulse runs 0..cIndent/2+1 and shrinks the cursor square from both sides, so it pulses
		// once per cycle.
		g.setColor(128, 255 - pulse, 255);
		g.fillRect(cIndent * col + pulse, cIndent * row + pulse, cIndent - pulse - pulse, cIndent - pulse - pulse);
		
		switch (state){
			case 1:
				// Победа!
				g.drawImage(winImage,
						(g.getClipWidth() - winImage.getWidth()) / 2,
						g.getClipHeight() - slide,
						Graphics.TOP | Graphics.LEFT);
				
				// Moves the banner up by 1/20 of the height per frame; finished is set once its
				// top reaches (height+imageHeight)/2.
				slide += g.getClipHeight() / 20;
				
				if (slide >= (g.getClipHeight() + winImage .getHeight()) / 2)
					finished = true;
				break;
			case 2:
				// Проигрыш
				g.drawImage(loseImage,
						(g.getClipWidth() - loseImage.getWidth()) / 2,
						g.getClipHeight() - slide,
						Graphics.TOP | Graphics.LEFT);
				
				slide += g.getClipHeight() / 20;
				
				if (slide >= (g.getClipHeight() + loseImage .getHeight()) / 2)
					finished = true;
				break;
			
		}
	}
	
	//реакция на нажатие клавиш
	public void keyPressed(int keyCode) {
		 handleKey(keyCode);
	}
	
	public void keyReleased(int keyCode) {
	
	}
	
	public void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}
	
	private void handleKey(int key) {
		// Input is ignored once the game has been won or lost.
		if (state != 0)
			return;
		//проверка коней
		switch (getGameAction(key)) {
		case UP:
			if (row > 0)
				row--;
			break;
		case DOWN:
			if (row < 7)
				row++;
			break;
		case LEFT:
			if (col > 0)
				col--;
			break;
		case RIGHT:
			if (col < 7)
				col++;
			break;	
		case FIRE:
			moveKnight();
			break;
		}
		// Numeric keys are checked only when they carry no game action; on devices that map '2' etc.
		// to UP and so on, the switch above has already moved.
		switch (getGameAction(key) == 0 ? key : 0) {
		case '2':
			// Вверх
			if (row > 0)
				row--;
			break;
			
		case '8':
			// вниз
			if (row < 7)
				row++;
			break;
		
		case '4':
			// Влево
			if (col > 0)
				col--;
			break;
		
		case '6':
			// Вправо
			if (col < 7)
				col++;
			break;
			
		case '5':
			//вперед
			moveKnight();
			break;	
		}
		
		// Перерисовывает экран
		repaint();
	}
	//двигаем коня
	
	private void moveKnight() {
		/*
		 * Пока едем?
		 */
		
		int courseFound;
		int col1 = col;
		int row1 = row;
		//проверка пуст ли вектор?

		if (board[col][row] != -1) 
			return;
		
		/*
		 * Очитстка вектора
		 */
		for (int n = 0; n < 8; n++)
			for (int m = 0; m < 8; m++)
				if (board[n][m] == -1)
					board[n][m] = 0;
		
		/*
		 * Проверяем позицию курсора относительно любореких коней
		 */
		//куда едем?
		courseFound = 0;
		/*
		 * Переход в первого коня
		 */
		//куда собрались?
		//путь возможно или невозможно?
		col1 = col;
		row1 = row;
// Checks whether the cursor is one knight jump from the last position. For the first move any -1
// cell qualifies.
jumpCheck: 		{
			/*
			 * Переход значит в только что переходное
			 */
			if ((prevCol == -1) && (prevRow == -1))
				 courseFound = 1;
			else
			{
				// Расчитываем возможные ходы вот
				col1 = prevCol + 1;
				row1 = prevRow - 2;
					if ((courseFound == 0) && (col == col1) && (row == row1))
					{
						 courseFound = 1;
						 break jumpCheck;
					}
					
				col1 = prevCol + 2;
				row1 = prevRow - 1;
					if ((courseFound == 0) && (col == col1) && (row == row1))
					{
						 courseFound = 1;
						 break jumpCheck;
					}
				col1 = prevCol + 2;
				row1 = prevRow + 1;
					if ((courseFound == 0) && (col == col1) && (row == row1))
					{
						 courseFound = 1;
						 break jumpCheck;
					}
				col1 = prevCol + 1;
				row1 = prevRow + 2;
					if ((courseFound == 0) && (col == col1) && (row == row1))
					{
						 courseFound = 1;
						 break jumpCheck;
					}
				col1 = prevCol - 1;
				row1 = prevRow + 2;
					if ((courseFound == 0) && (col == col1) && (row == row1))
					{
						 courseFound = 1;
						 break jumpCheck;
					}
				col1 = prevCol - 2;
				row1 = prevRow + 1;
					if ((courseFound == 0) && (col == col1) && (row == row1))
					{
						 courseFound = 1;
						 break jumpCheck;
					}
				col1 = prevCol - 2;
				row1 = prevRow - 1;
					if ((courseFound == 0) && (col == col1) && (row == row1))
					{
						 courseFound = 1;
						 break jumpCheck;
					}
				col1 = prevCol - 1;
				row1 = prevRow - 2;
					if ((courseFound == 0) && (col == col1) && (row == row1))
					{
						 courseFound = 1;
						 break jumpCheck;
					}
			}
		}
			//выскочили со значением
			if (courseFound != 0) 	{
				//помним где? 
				prevCol = col;
				prevRow = row;
				//кость ставит конька
				col = col1;
				row = row1;
				//где едем?
				board[col][row] = ++moveCount;
				
				/*
				 * Поиск другой позиции для конька
				 */
				int dir, dirCount;
				/*
				 * Выбираем случайное направление проверки 
				 */
				dir = random.nextInt() % 8; 
				if(dir < 0)
					dir = -dir;
				
				dirCount = 0;
				courseFound = 0;
				
				// Tries all 8 jumps in turn from a random start. Setting dirCount to 100 plus the
				// increment leaves the loop on the first free cell.
				while (dirCount < 100) 	{
					switch (dir) {
					case 0: 							
						col1 = col + 1;
						row1 = row - 2;
						break;
					case 1: 
						col1 = col + 2;
						row1 = row - 1;
						break;
					case 2: 
						col1 = col + 2;
						row1 = row + 1;
						break;
					case 3: 
						col1 = col + 1;
						row1 = row + 2;
						break;
					case 4: 
						col1 = col - 1;
						row1 = row + 2;
						break;
					case 5: 
						col1 = col - 2;
						row1 = row + 1;
						break;
					case 6: 
						col1 = col - 2;
						row1 = row - 1;
						break;
					case 7: 
						col1 = col - 1;
						row1 = row - 2;
						break;
					}
					
					//след. parametr
					dir++;
					if (dir > 7)
						dir = 0;
					
					/*
					 * Проверка на находимость конвкого направления для конька
					 */
					if ((col1 >= 0) && (col1 < 8) &&
						(row1 >= 0) && (row1 < 8) &&
						board[col1][row1] == 0) 	{
						
						// Помечаем куда ехать
						courseFound = 1;
						//учитываем вышли?
						dirCount = 100;	
					}
					
					// инкримент семечка
					dirCount++;
				}
				
				/*
				 * Найден ли путь хотя бы 1?
				 */
				if (courseFound != 0) {	
					//переставляем конька
					col = col1;
					row = row1;
					
					//запоминаем где был
					prevCol = col;
					prevRow = row;
					
					//если инициализировали заново
					board[col][row] = ++moveCount;
					
					//пока не видим пусто
					courseFound = 0;
					
					//проверяем ли мы уже где-то быть которое все поля заинтированый
					for (dir = 0; dir < 8; dir++) 	{
						switch (dir) 
						{
						case 0: 
							col1 = col + 1;
							row1 = row - 2;
							break;
						case 1: 
							col1 = col + 2;
							row1 = row - 1;
							break;
						case 2: 
							col1 = col + 2;
							row1 = row + 1;
							break;
						case 3: 
							col1 = col + 1;
							row1 = row + 2;
							break;
						case 4: 
							col1 = col - 1;
							row1 = row + 2;
							break;
						case 5: 
							col1 = col - 2;
							row1 = row + 1;
							break;
						case 6: 
							col1 = col - 2;
							row1 = row - 1;
							break;
						case 7: 
							col1 = col - 1;
							row1 = row - 2;
							break;					
						}
						//учитываем найден или нет путь
						if ((col1 >= 0)	&& (col1 < 8) && (row1 >= 0) && (row1 < 8) &&
							board[col1][row1] == 0) 
							{
							//найден далее проверяем
							courseFound = 1;
							board[col1][row1] = -1;
						}
					}
					
					if (courseFound == 0)
					{
						//возможно конь? подумываем что
						finished = true;
						// The player has no reply left: state 2 shows the lose banner.
						state = 2;
					}
					 
				} else {
					// Поиск пути равене нулю. ИДИ ОТСЮДА! ПОШЕЛ ВОН.
					finished = true;
					// The computer has no free jump left: state 1 shows the win banner.
					state = 1;
				}
			}
	}
	public void pointerDragged(int x, int y) {}
	
	public void pointerPressed(int x, int y) {}	
	
	public void pointerReleased(int x, int y) {}
	
	//Обработчикю блять
	public void commandAction(Command command, Displayable disp) {
		// Setting finished ends the current loop of run(); a game left before its end runs no second
		// loop.
		if (command == backCommand || command == okCommand) {
			//Останавливаем цикл
			finished = true;
			//на экран стихов
			Main.getInstance().display();
		}
	}
	
	/**
	 * The first loop repaints until the game ends or is left. If it ended, the flag is then reset so
	 * the second loop animates the banner until paint sets finished again.
	 */
	public void run() {
		//Цикл пока финиш
		while (!finished) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {}
			
			//Перерисовывание
			repaint();
		}
		/*
		 * Показываем табло если усё хорошенько
		 */
		finished = state == 0;
		while (!finished) {
			try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {}
            // Перерисовывание экрана
            repaint();
		}
		
		/*
		 * Добавляем команду "Ok"
		 */
		this.addCommand(okCommand);
	}
}

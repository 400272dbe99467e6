/**
 * Holds up to two menu entries with their labels, values and positions, plus layout fields for the
 * list box and a text block that the canvas wraps.
 */
class MenuList {

	boolean enabled;
	int selected;
	int values[] = new int[2];
	int x[] = new int[2];
	int y[] = new int[2];

	String labels[] = new String[2];
	int capacity = 2;
	GameMidlet game;
	byte count;
	byte idx;
	byte anchor;
	byte focused;
	byte lineHeight;
	byte style;
	byte align;
	int maxItems;
	int col;
	String[] textLines;
	String desc;

	int posX;
	int posY;

	int height;
	int width;
	int lines;

	public MenuList(GameMidlet game) {
		selected = 0;
		count = -1;
		lineHeight = 0;
		focused = 0;
		anchor = -1;
		maxItems = 5;
		style = 0;
		align = 0;
		enabled = false;
		this.game = game;
	}

	public void addItem(int id, String label, int px, int py, int value) {
		// count starts at -1, so the first item goes to slot 0, and the arrays only have slots 0
		// and 1.
		count++;
		labels[count] = label;
		values[count] = value;
		x[count] = px;
		y[count] = py;
	}

	public void setActive(int itemIndex, String label, int column, byte gap) {
		anchor = gap;
		col = column;
		game.gameCanvas.wrapText(posX, label);
	}

	public void setBounds(int menuX, int menuY, int itemCount, int itemWidth,
			int listHeight, byte itemHeight, String boardTitle) {
		// Arguments are stored under different names: itemCount becomes width, itemWidth becomes
		// height, listHeight becomes lines and itemHeight becomes align.
		posX = menuX;
		posY = menuY;
		width = itemCount;
		desc = boardTitle;
		height = itemWidth;
		lines = listHeight;
		align = itemHeight;
	}
}

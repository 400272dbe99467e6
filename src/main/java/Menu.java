/**
 * Holds one dialog window with room for two buttons. setInfo stores the window's position, size,
 * alignment and title. Each addItem call fills the next button slot, starting from lastButton -1,
 * so only two calls fit before the arrays overflow. select stores text layout values and asks the
 * canvas to wrap a label for this window.
 */
class Menu {
	GameMidlet owner;
	String[] labels = new String[2];
	String[] wrappedLines;
	String titleText;
	int[] ids = new int[2], xs = new int[2], ys = new int[2];
	int selected = 0;
	byte lineCount, selectedButton, visibleLines = -1, context, firstLine, textAlign, lastButton = -1;
	int paddingY = 2, paddingX = 5, winId, winHeight, textTop, winX, winY, winWidth;
	boolean boldText = false;

	public Menu(GameMidlet owner) {
		this.owner = owner;
	}

	public void addItem(int id, String label, int x, int y, int buttonId) {
		lastButton++;
		this.labels[lastButton] = label;
		xs[lastButton] = x;
		ys[lastButton] = y;
		this.ids[lastButton] = buttonId;
	}

	public void select(int id, String label, int textTop, byte visibleLines) {
		this.visibleLines = visibleLines;
		this.textTop = textTop;
		this.owner.gameCanvas.wrapText(this.winId, label);
	}

	public void setInfo(int winId, int winX, int winY, int winWidth, int winHeight, byte textAlign, String titleText) {
		this.winId = winId;
		this.winX = winX;
		this.winY = winY;
		this.winWidth = winWidth;
		this.winHeight = winHeight;
		this.textAlign = textAlign;
		this.titleText = titleText;
	}
}

class Menu {
	GameMidlet owner;
	String[] labels = new String[2];
	String[] hints;
	String text;
	int[] ids = new int[2], xs = new int[2], ys = new int[2];
	int selected = 0;
	byte tag, mode, kind = -1, flag, page, state, count = -1;
	int capacity = 2, maxItems = 5, actionId, index, value, extra, extra2, cost;
	boolean visible = false;

	public Menu(GameMidlet owner) {
		this.owner = owner;
	}

	public void addItem(int id, String label, int x, int y, int hint) {
		count++;
		this.labels[count] = label;
		xs[count] = x;
		ys[count] = y;
		this.ids[count] = hint;
	}

	public void select(int id, String label, int index, byte flag) {
		this.kind = flag;
		this.value = index;
		this.owner.gameCanvas.wrapText(this.actionId, label);
	}

	public void setInfo(int action, int extra, int extra2, int cost, int index, byte state, String text) {
		this.actionId = action;
		this.extra = extra;
		this.extra2 = extra2;
		this.cost = cost;
		this.index = index;
		this.state = state;
		this.text = text;
	}
}

/*
 * Shows a grid of cells drawn by a host Navigator, keeps the selected cell as a row and column,
 * and moves it on key or pointer events. The host is set by event 1050369 and is queried for the
 * item count on every paint and move, so it must be set first. The layout event 1050371 derives
 * cell sizes from the bounds that event 301 sets. On each move a proposed cell is written into the
 * shared Cursor and offered to the host, which may accept it or rewrite it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GridView2 extends Screen
{
	/**
	 * Gives the item count through event 1050370 and draws each header and grid cell.
	 */
	private Navigator	host;
	private int				cursorColumn;
	private int				cursorRow;
	/**
	 * Scratch object reused for every host query: position.x holds the proposed row, position.y
	 * the column, and index their flat index; the host may rewrite any of them.
	 */
	private Cursor			cursor;

	private int	columns;
	private int	rows;
	private int	cellWidth;
	private int	cellHeight;

	private int	mode;

	public GridView2(MainCanvas owner, int x, int y)
	{
		super(owner);
		columns = 7;
		rows = 5;
		cursor = new Cursor();
		return;
	}

	public final int handleEvent(int type, int param1, int param2, int param3, Object obj1, Object obj2, Object obj3)
	{
		switch (type)
		{
			case 108:
			{
				// Paint: a header row of cells, then the grid cells
				Painter context = (Painter) obj1;
				// The item count bounds both loops, so no cell past the last item is drawn.
				int count = host.handleEvent(1050370, 0, 0, 0, null, null, null);
				ClipRect cell = new ClipRect();
				int index = 0 * columns;
				// Header cells are drawn one per column whenever any item exists, each one text
				// line plus 2 pixels tall, with the column passed as both first and third
				// argument.
				for (int column = 0; column < columns && index < count; column++)
				{
					cell.setBounds(bounds.x + column * cellWidth, bounds.y, cellWidth, Fonts.fontHeight + 2);
					host.handleEvent(1050374, column, 0, column, context, cell, null);
				}
				for (int row = 0; row < rows && index < count; row++)
				{
					int column = 0;
					// index keeps counting across rows, so with 23 items and 7 columns the fourth
					// row stops after two cells.
					for (; column < columns && index < count; index++, column++)
					{
						cell.setBounds(bounds.x + column * cellWidth, Fonts.fontHeight + 2 + bounds.y + row * cellHeight,
								cellWidth, cellHeight);
						int selected = 0;
						if (row + 0 == cursorRow && column == cursorColumn)
						{
							selected = 1;
						}
						host.handleEvent(1050375, index, selected, column, context, cell, null);
					}
				}
				break;
			}

			case 301:
			{
				bounds.width = param1;
				bounds.height = param2;
				break;
			}

			case 1049089:
			{
				int count = host.handleEvent(1050370, 0, 0, 0, null, null, null);
				// Row holding the last item, for example (23 - 1) / 7 = 3.
				int lastIndex = (count - 1) / columns;
				switch (param2)
				{
					case 1:
					{
						int row = GridView2.this.cursorRow - 1;
						int column = cursorColumn;
						cursor.position.x = row;
						cursor.position.y = column;
						cursor.index = row * columns + column;
						cursor.indexValid = false;
						// A reply of 1 leaves wrapping and clamping to the view; any other reply
						// takes the host's edited cursor, by index when indexValid is set and
						// otherwise by position.
						if (host.handleEvent(1050376, param2, 0, 0, cursor, null, null) == 1)
						{
							if (row < 0)
							{
								row = lastIndex;
							}
							// Clamps to the last item: row 3, column 4 gives 25 >= 23, so the
							// cursor goes to row 3, column 22 % 7 = 1.
							if (row * columns + column >= count)
							{
								row = (count - 1) / columns;
								column = (count - 1) % columns;
							}
						}
						else if (cursor.indexValid)
						{
							row = cursor.index / columns;
							column = cursor.index % columns;
						}
						else
						{
							// Read back with x as the row and y as the column
							row = cursor.position.x;
							column = cursor.position.y;
						}
						cursorRow = row;
						cursorColumn = column;
						break;
					}
					case 6:
					{
						int row = GridView2.this.cursorRow + 1;
						int column = cursorColumn;
						cursor.position.x = row;
						cursor.position.y = column;
						cursor.index = row * columns + column;
						cursor.indexValid = false;
						if (host.handleEvent(1050376, param2, 0, 0, cursor, null, null) == 1)
						{
							// Moving down past the last row wraps to the top row before clamping.
							if (row > lastIndex)
							{
								row = 0;
							}
							if (row * columns + column >= count)
							{
								row = (count - 1) / columns;
								column = (count - 1) % columns;
							}
						}
						else if (cursor.indexValid)
						{
							row = cursor.index / columns;
							column = cursor.index % columns;
						}
						else
						{
							row = cursor.position.x;
							column = cursor.position.y;
						}
						cursorRow = row;
						cursorColumn = column;
						break;
					}
					case 2:
					{
						int row = GridView2.this.cursorRow;
						int column = cursorColumn - 1;
						// Stepping left from the first column moves to the end of the previous
						// row.
						if (column < 0)
						{
							row--;
							column = columns - 1;
						}
						cursor.position.x = row;
						cursor.position.y = column;
						cursor.index = row * columns + column;
						cursor.indexValid = false;
						if (host.handleEvent(1050376, param2, 0, 0, cursor, null, null) == 1)
						{
							// From row 0, column 0 the flat index becomes -1, which wraps to the
							// last item.
							if (row * columns + column < 0)
							{
								row = (count - 1) / columns;
								column = (count - 1) % columns;
							}
						}
						else if (cursor.indexValid)
						{
							row = cursor.index / columns;
							column = cursor.index % columns;
						}
						else
						{
							row = cursor.position.x;
							column = cursor.position.y;
						}
						cursorRow = row;
						cursorColumn = column;
						break;
					}
					case 5:
					{
						int row = GridView2.this.cursorRow;
						int column = cursorColumn + 1;
						// Stepping right from the last column moves to the start of the next row.
						if (column >= columns)
						{
							row++;
							column = 0;
						}
						cursor.position.x = row;
						cursor.position.y = column;
						cursor.index = row * columns + column;
						cursor.indexValid = false;
						if (host.handleEvent(1050376, param2, 0, 0, cursor, null, null) == 1)
						{
							// Stepping past the last item wraps to the first cell.
							if (row * columns + column >= count)
							{
								row = 0 / columns;
								column = 0 % columns;
							}
						}
						else if (cursor.indexValid)
						{
							row = cursor.index / columns;
							column = cursor.index % columns;
						}
						else
						{
							row = cursor.position.x;
							column = cursor.position.y;
						}
						cursorRow = row;
						cursorColumn = column;
						break;
					}
				}

				((Canvas) owner).repaint(bounds.x, bounds.y, bounds.width, bounds.height);
				// The host learns the new row and column after the repaint is requested.
				host.handleEvent(1050377, cursorRow, cursorColumn, 0, null, null, null);
				break;
			}
			case 1050369:
			{
				host = (Navigator) obj1;
				break;
			}

			case 1050371:
			{
				columns = param1;
				rows = param2;
				mode = param3;
				// With width 141 and 7 columns each cell is 140 / 7 = 20 pixels wide; the header
				// line, font height plus 2, is taken from the height before dividing by rows.
				cellWidth = (bounds.width - 1) / columns;
				cellHeight = ((bounds.height - 1) - Fonts.fontHeight - 2) / rows;
				// In mode 1 tall cells become square when the square grid still fits: height 120,
				// font 12 and 5 rows give 21 > 20 and 100 < 106, so cellHeight becomes 20.
				if ((mode == 1) && (cellHeight > cellWidth) &&
					(cellWidth * rows < bounds.height - Fonts.fontHeight - 2))
				{
					cellHeight = cellWidth;
				}
				((Canvas) owner).repaint();
				break;
			}

			case 1050373:
			{
				// Maps a flat index to row and column, for example 16 with 7 columns gives row 2,
				// column 2.
				cursorRow = param1 / columns;
				cursorColumn = param1 % columns;
				break;
			}

			case 1049346:
			{
				int top = Fonts.fontHeight + 2 + bounds.y;
				// The point is passed through offsetBy with the grid origin below the header, then
				// divided by the cell sizes, so the layout event must have set them.
				Point local = ((Point) obj2).offsetBy(bounds.x, top);
				int y = local.y / cellHeight;
				int x = local.x / cellWidth;
				cursor.position.x = y;
				cursor.position.y = x;
				cursor.index = y * columns + x;
				cursor.indexValid = false;
				int count = host.handleEvent(1050370, 0, 0, 0, null, null, null);
				int lastIndex = (count - 1) / columns;
				// Follows the same accept-or-rewrite rule as key moves through a different host
				// query; a negative row or an index past the end goes to the last item.
				if (host.handleEvent(1050378, param2, 0, 0, cursor, null, null) == 1)
				{
					if (y < 0)
					{
						y = lastIndex;
					}
					if (y * columns + x >= count)
					{
						y = (count - 1) / columns;
						x = (count - 1) % columns;
					}
				}
				else if (cursor.indexValid)
				{
					y = cursor.index / columns;
					x = cursor.index % columns;
				}
				else
				{
					y = cursor.position.x;
					x = cursor.position.y;
				}
				cursorRow = y;
				cursorColumn = x;
			}

			default:
				break;
		}

		// Every event, handled here or not, is then passed on to Screen.
		return super.handleEvent(type, param1, param2, param3, obj1, obj2, obj3);
	}

	public final Object queryValue(int type, Object object)
	{
		switch (type)
		{
			case 1050372:
			{
				// A new Cursor is returned, so callers cannot alter the view's scratch cursor.
				Cursor result = new Cursor();
				result.position.x = cursorRow;
				result.position.y = cursorColumn;
				result.index = cursorRow * columns + cursorColumn;
				result.indexValid = false;
				return result;
			}
		}

		return null;
	}

}

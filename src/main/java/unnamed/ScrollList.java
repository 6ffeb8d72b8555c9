/*
 * Provides a vertical list view that stores no items. It asks a model Navigator, set by event
 * 1049601, for the row count, the row height and the drawing of each row. It keeps only
 * selectedIndex, topIndex (the first visible row) and scrollOffset (the thumb's pixel position),
 * recomputing each from the others after every move. Keys move the selection with wrap-around.
 * Pointer presses either select a row or act on the 7-pixel scroll-bar strip at the right edge.
 * Drags and holds then move the selection, drag the thumb or keep paging. A release on the already
 * selected row activates it through the model.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ScrollList extends Screen {
  private Navigator model;
  public int topIndex;
  /**
   * Pixel position of the thumb's top within the track. It is converted to a top row by
   * scrollOffset*(rowCount-visibleRows)/(height-thumbHeight), and back by the inverse formula.
   */
  private int scrollOffset;
  /**
   * Set by handlePress: 0 for none, 1 when the press paged up, 2 when it paged down. The hold
   * handler keeps paging in that same direction.
   */
  private int scrollMode;
  /**
   * True while a press that landed inside the thumb is dragging it.
   */
  private boolean dragging;
  /**
   * Set when a drag moves the selection across rows; handleRelease checks it.
   */
  private boolean selecting;
  /**
   * Distance from the thumb's top to the press point, so dragging does not make the thumb jump
   * under the finger.
   */
  private int dragOffset;
  private int clickCount;
  /**
   * Key-repeat interval reported to the owner through event 106.
   */
  private int repeatDelay;
  /**
   * Reused for every row passed to the model, so each call overwrites the values from the previous
   * row.
   */
  private ClipRect scratchRect = new ClipRect();
  public int selectedIndex = 0;
  public boolean showScrollBar = true;
  /**
   * Selection and top row at the moment of the press, compared with their values on release.
   */
  private int pressIndex;
  private int pressTop;

  public ScrollList(MainCanvas canvas) {
    super(canvas);
    this.topIndex = 0;
  }

  public final int handleEvent(int type, int a, int b, int c, Object p1, Object p2, Object p3) {
    switch (type) {
      case 108: // paint
        paint((Painter)p1);
        break;

      case 1049089: // key pressed
      case 1049090: // key repeated
        if (type == 1049089) {
          this.clickCount = 0;
          // A fresh key press restarts the repeat acceleration at 250.
          this.repeatDelay = 250;
        } else if (type == 1049090) {
          // every second repeat shortens the repeat delay down to 20
          this.clickCount++;
          if (this.clickCount > 1) {
            this.clickCount = 0;
            // Traced over successive pairs of repeats the delay goes 250, 200, 150, 100, 50, 20,
            // and then stays at 20.
            if (this.repeatDelay >= 100) {
              int oldDelay = this.repeatDelay;
              this.repeatDelay -= 50;
              this.owner.handleEvent(106, oldDelay, this.repeatDelay, 0, null, null, null);
            } else {
              int oldDelay = this.repeatDelay;
              this.repeatDelay = 20;
              this.owner.handleEvent(106, oldDelay, this.repeatDelay, 0, null, null, null);
            }
          }
        }
        // b carries the key code that moveSelection matches against Canvas.UP and Canvas.DOWN.
        moveSelection(b, type);
        break;

      case 1049345: // pointer pressed
        handlePress((Point)p2);
        break;

      case 1049346: // pointer released
        handleRelease((Point)p2);
        break;

      case 1049347: { // pointer dragged
        Point pt = (Point)p2;

        int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
        int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
        int visibleRows = (this.bounds.height - 1) / rowHeight;
        // Stretches rows to fill the area evenly. For example, a height of 70 with 20-pixel rows
        // gives 3 rows of 23 pixels. The model must return a row height above zero, since it is
        // used as a divisor.
        if (visibleRows > 0) rowHeight = (this.bounds.height - 1) / visibleRows;

        Point local = pt.offsetBy(this.bounds.x, this.bounds.y);
        // The rightmost 7 pixels are the scroll-bar strip. Anything else, or any point beyond the
        // width, counts as off the rows.
        boolean validHit = local.x >= 0 && local.x < this.bounds.width - 7;
        // Once a press grabbed the thumb or started paging, later drags never change the
        // selection.
        if (!validHit || this.dragging || this.scrollMode != 0) {
          if (this.dragging && rowCount > visibleRows) {
            // The thumb is the visible share of the track, at least 20 pixels. For example, 10
            // rows, 3 visible and a height of 61 give 3*61/10 = 18, raised to 20.
            int thumbHeight = rowCount == 0 ? this.bounds.height : Math.max(20, visibleRows * this.bounds.height / rowCount);
            this.scrollOffset = local.y - this.dragOffset;
            // Continuing that example, topIndex = scrollOffset*7/41, so an offset of 41 reaches
            // row 7, the last full page.
            this.topIndex = this.scrollOffset * (rowCount - visibleRows) / (this.bounds.height - thumbHeight);
            this.clampScroll(rowCount, visibleRows, thumbHeight);
            ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
          }
        } else if (local.y >= 0 && local.y < visibleRows * rowHeight) {
          // The stretched row height maps the point to a row. Points past the last row change
          // nothing.
          int hitIndex = this.topIndex + local.y / rowHeight;
          if (hitIndex < rowCount) {
            this.selecting = true;
            this.selectedIndex = hitIndex;
            ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
          }
        } else {
          // Dragging above or below the rows acts like an UP or DOWN key press, resetting the
          // repeat delay. A point exactly on the last row boundary does neither.
          if (local.y < 0) {
            this.handleEvent(1049089, 0, Canvas.UP, 0, null, null, null);
          } else if (local.y > visibleRows * rowHeight) {
            this.handleEvent(1049089, 0, Canvas.DOWN, 0, null, null, null);
          }
        }
        break;
      }

      case 1049348: { // pointer held
        Point pt = (Point)p2;
        if (!this.dragging) {
          int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
          int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
          int visibleRows = (this.bounds.height - 1) / rowHeight;
          if (visibleRows > 0) rowHeight = (this.bounds.height - 1) / visibleRows;

          Point local = pt.offsetBy(this.bounds.x, this.bounds.y);
          // Paging repeats only on the scroll-bar strip, and only while the list is longer than
          // the window.
          if ((local.y >= 0 && local.y < visibleRows * rowHeight) || local.y >= this.bounds.height) {
            if (local.x >= this.bounds.width - 7 && local.x < this.bounds.width && rowCount != 0 && rowCount > visibleRows) {
              int thumbHeight = Math.max(20, visibleRows * this.bounds.height / rowCount);
              int thumbTop = this.topIndex * (this.bounds.height - thumbHeight) / (rowCount - visibleRows);
              if (this.scrollMode == 1) {
                // Up-paging compares the finger with scrollOffset, down-paging with the thumb's
                // bottom, so paging stops once the thumb reaches the finger.
                if (local.y < this.scrollOffset) this.scrollOffset -= thumbHeight;
              } else if (this.scrollMode == 2 && local.y > thumbTop + thumbHeight) {
                this.scrollOffset += thumbHeight;
              }
              this.topIndex = this.scrollOffset * (rowCount - visibleRows) / (this.bounds.height - thumbHeight);
              this.clampScroll(rowCount, visibleRows, thumbHeight);
              ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }
          } else if (local.x >= 0 && local.x < this.bounds.width - 7 && this.scrollMode == 0) {
            // Holding above or below the rows keeps scrolling by single rows, unless the press
            // started paging.
            if (local.y < 0) {
              this.handleEvent(1049089, 0, Canvas.UP, 0, null, null, null);
            } else if (local.y > visibleRows * rowHeight) {
              this.handleEvent(1049089, 0, Canvas.DOWN, 0, null, null, null);
            }
          }
        }
        break;
      }

      case 1049601: // set model
        this.model = (Navigator)p1;
        // A new model always starts at the first row with the first item selected.
        this.selectedIndex = 0;
        this.topIndex = 0;
        break;

      // Gives the same stretched row height that paint and hit-testing use. It returns without
      // passing the event to the superclass.
      case 1049602: { // row height fitted to the visible area
        int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
        int visibleRows = (this.bounds.height - 1) / rowHeight;
        if (visibleRows > 0) rowHeight = (this.bounds.height - 1) / visibleRows;
        return rowHeight;
      }

      case 1049608: // reset to the top
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.scrollOffset = 0;
        break;

      case 1049609: { // select the given index
        int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
        int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
        int visibleRows = (this.bounds.height - 1) / rowHeight;
        int old = this.selectedIndex;
        // A target outside the window is placed at the top when moving up and at the bottom when
        // moving down. For example, with 3 visible rows, moving from 1 to 5 gives topIndex 5-3+1 =
        // 3.
        if (a - this.topIndex < 0 || a - this.topIndex >= visibleRows) {
          if (a - this.selectedIndex <= 0) {
            this.topIndex = a;
          } else if (rowCount > visibleRows) {
            this.topIndex = a - visibleRows + 1;
          }
          this.selectedIndex = a;
        } else {
          // A target already visible may still leave the window hanging past the end, so the
          // window is pulled back to the last full page.
          if (this.topIndex + visibleRows > rowCount && rowCount > visibleRows) {
            this.topIndex = rowCount - visibleRows;
          }
          this.selectedIndex = a;
        }
        // The thumb is recomputed and repainted only when the selection actually changed.
        if (old != this.selectedIndex) {
          this.scrollOffset = 0;
          if (rowCount != 0 && rowCount > visibleRows) {
            int thumbHeight = Math.max(20, visibleRows * this.bounds.height / rowCount);
            this.scrollOffset = this.topIndex * (this.bounds.height - thumbHeight) / (rowCount - visibleRows);
          }
          ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
        break;
      }

      case 1049610: { // select the next item
        int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
        int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
        int visibleRows = (this.bounds.height - 1) / rowHeight;
        int old = this.selectedIndex;
        // Selection does not wrap here. A list of zero or one rows keeps it at 0.
        if (rowCount <= 1) {
          this.selectedIndex = 0;
        } else {
          this.selectedIndex++;
          if (this.selectedIndex - this.topIndex >= visibleRows) this.topIndex++;
        }
        if (old != this.selectedIndex) {
          this.scrollOffset = 0;
          if (rowCount != 0 && rowCount > visibleRows) {
            int thumbHeight = Math.max(20, visibleRows * this.bounds.height / rowCount);
            this.scrollOffset = this.topIndex * (this.bounds.height - thumbHeight) / (rowCount - visibleRows);
          }
          ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
        // Sent with the list bounds even when the selection did not move.
        this.owner.handleEvent(109, 0, 0, 0, this.bounds, null, null);
        break;
      }

      case 1049611: { // keep the selection within the item count
        int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
        int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
        int visibleRows = (this.bounds.height - 1) / rowHeight;
        int old = this.selectedIndex;
        if (rowCount == 0) {
          this.selectedIndex = 0;
        } else if (this.topIndex + visibleRows >= rowCount) {
          if (this.topIndex > 0) this.topIndex--;
          if (this.selectedIndex >= rowCount) this.selectedIndex = rowCount - 1;
        }
        if (old != this.selectedIndex) {
          this.scrollOffset = 0;
          if (rowCount != 0 && rowCount > visibleRows) {
            int thumbHeight = Math.max(20, visibleRows * this.bounds.height / rowCount);
            this.scrollOffset = this.topIndex * (this.bounds.height - thumbHeight) / (rowCount - visibleRows);
          }
          ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
        break;
      }
    }

    return super.handleEvent(type, a, b, c, p1, p2, p3);
  }

  private void handlePress(Point pt) {
    // Each press clears the previous gesture's mode, drag and selection flags before hit-testing.
    this.scrollMode = 0;
    this.selecting = false;
    this.dragging = false;
    int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
    int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
    int visibleRows = (this.bounds.height - 1) / rowHeight;
    if (visibleRows > 0) rowHeight = (this.bounds.height - 1) / visibleRows;

    Point local = pt.offsetBy(this.bounds.x, this.bounds.y);
    // Both row hits and scroll-bar hits accept a point on the bottom edge, y equal to height.
    if (local.y >= 0 && local.y <= this.bounds.height) {
      if (local.x < this.bounds.width - 7) {
        int hitIndex = this.topIndex + local.y / rowHeight;
        if (hitIndex < rowCount) {
          this.selectedIndex = hitIndex;
          // Remembered so handleRelease can tell a plain tap from a drag that moved the selection
          // or scrolled.
          this.pressIndex = this.selectedIndex;
          this.pressTop = this.topIndex;
        }
      } else if (local.x >= this.bounds.width - 7 && local.x < this.bounds.width && rowCount > visibleRows) {
        int thumbHeight;
        int thumbTop;
        if (rowCount == 0 || rowCount <= visibleRows) {
          thumbHeight = this.bounds.height;
          thumbTop = 0;
        } else {
          thumbHeight = Math.max(20, visibleRows * this.bounds.height / rowCount);
          thumbTop = this.topIndex * (this.bounds.height - thumbHeight) / (rowCount - visibleRows);
        }

        // The bounds are strict, so a press exactly on the thumb's top edge neither drags nor
        // pages. It only re-derives topIndex from the current offset.
        if (local.y > thumbTop && local.y < thumbTop + thumbHeight) {
          this.dragging = true;
          this.dragOffset = local.y - thumbTop;
        } else {
          if (local.y < thumbTop) {
            // Pages by one thumb height in pixels. For example, a thumb of 20 moves an offset of
            // 30 to 10, giving topIndex 10*7/41 = 1 with 10 rows and 3 visible.
            this.scrollOffset -= thumbHeight;
            this.scrollMode = 1;
          }
          if (local.y > thumbTop + thumbHeight) {
            this.scrollOffset += thumbHeight;
            this.scrollMode = 2;
          }
          this.topIndex = this.scrollOffset * (rowCount - visibleRows) / (this.bounds.height - thumbHeight);
          this.clampScroll(rowCount, visibleRows, thumbHeight);
        }
      }
      ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }
  }

  private void handleRelease(Point pt) {
    // Skips activation only when a drag changed both the selection and the top row since the
    // press.
    if (!this.selecting || this.pressIndex == this.selectedIndex || this.pressTop == this.topIndex) {
      int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
      int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
      int visibleRows = (this.bounds.height - 1) / rowHeight;
      if (visibleRows > 0) rowHeight = (this.bounds.height - 1) / visibleRows;

      Point local = pt.offsetBy(this.bounds.x, this.bounds.y);
      if (local.y >= 0 && local.y <= this.bounds.height) {
        if (local.x < this.bounds.width - 7) {
          int hitIndex = this.topIndex + local.y / rowHeight;
          if (hitIndex < rowCount && this.selectedIndex == hitIndex) {
            // Event 1049607 reports the activated index to the model. A tap activates only when it
            // ends on the row the press selected.
            this.model.handleEvent(1049607, this.selectedIndex, 0, 0, null, null, null);
          }
        }
        ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      }
    }
  }

  private void moveSelection(int value, int eventType) {
    int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
    int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
    int visibleRows = (this.bounds.height - 1) / rowHeight;
    // First brings the current selection back into the window, in case a drag scrolled it out of
    // view.
    if (this.selectedIndex < this.topIndex) {
      this.topIndex = this.selectedIndex;
    }
    if (this.selectedIndex > this.topIndex + visibleRows) {
      this.topIndex = this.selectedIndex - visibleRows + 1;
    }

    switch (value) {
      case Canvas.DOWN:
        // DOWN from the last row wraps to the first row and scrolls the window back to the top.
        if (this.selectedIndex + 1 >= rowCount) {
          this.topIndex = 0;
          this.selectedIndex = 0;
        } else {
          this.selectedIndex++;
          if (this.selectedIndex - this.topIndex >= visibleRows) this.topIndex++;
        }
        break;

      case Canvas.UP:
        // UP from the first row wraps to the last. For example, with 10 rows and 3 visible the
        // selection becomes 9 and topIndex 7. With fewer rows than the window, topIndex stays 0.
        if (this.selectedIndex - 1 < 0) {
          this.selectedIndex = rowCount - 1;
          this.topIndex = rowCount >= visibleRows ? this.selectedIndex - visibleRows + 1 : 0;
        } else {
          this.selectedIndex--;
          if (this.selectedIndex - this.topIndex < 0) this.topIndex--;
        }
        break;
    }

    this.scrollOffset = 0;
    // The thumb offset follows topIndex. With every row visible it stays 0.
    if (rowCount != 0 && rowCount > visibleRows) {
      int thumbHeight = Math.max(20, visibleRows * this.bounds.height / rowCount);
      this.scrollOffset = this.topIndex * (this.bounds.height - thumbHeight) / (rowCount - visibleRows);
    }

    // key repeats do not repaint here
    if (eventType != 1049090) {
      ((Canvas)this.owner).repaint(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }
  }

  /**
   * Pins topIndex to 0 or rowCount-visibleRows and moves the thumb to the matching end of the
   * track. Every caller invokes it only when rowCount exceeds visibleRows, so the bottom limit is
   * positive.
   */
  private void clampScroll(int rowCount, int visibleRows, int thumbHeight) {
    if (this.topIndex <= 0) {
      this.topIndex = 0;
      this.scrollOffset = 0;
    }
    if (this.topIndex + visibleRows >= rowCount) {
      this.topIndex = rowCount - visibleRows;
      this.scrollOffset = this.bounds.height - thumbHeight;
    }
  }

  private void paint(Painter painter) {
    int rowCount = this.model.handleEvent(1049603, 0, 0, 0, null, null, null);
    int rowHeight = this.model.handleEvent(1049604, 0, 0, 0, null, null, null);
    int visibleRows = (this.bounds.height - 1) / rowHeight;
    if (visibleRows > 0) rowHeight = (this.bounds.height - 1) / visibleRows;

    // The scroll bar is 7 pixels wide on pointer devices, 4 without a pointer and 0 when hidden.
    // Pointer hit-testing always uses 7.
    int scrollBarWidth = this.showScrollBar ? (((Canvas)this.owner).hasPointerEvents() ? 7 : 4) : 0;

    // The selection background is drawn through 1049605 only when the selected row is visible,
    // before the rows so the text lands on top.
    if (0 <= this.selectedIndex - this.topIndex && this.selectedIndex - this.topIndex < visibleRows) {
      this.scratchRect.x = this.bounds.x;
      this.scratchRect.y = this.bounds.y + (this.selectedIndex - this.topIndex) * rowHeight;
      this.scratchRect.width = this.bounds.width - scrollBarWidth - 1;
      this.scratchRect.height = rowHeight;
      this.model.handleEvent(1049605, this.selectedIndex, 0, 0, painter, this.scratchRect, null);
    }

    int row = 0;
    int index = this.topIndex;
    while (row < visibleRows && index < rowCount) {
      this.scratchRect.x = this.bounds.x;
      this.scratchRect.y = this.bounds.y + row * rowHeight;
      this.scratchRect.width = this.bounds.width - scrollBarWidth - 1;
      this.scratchRect.height = rowHeight;
      // b is 1 for the selected row and 0 otherwise. The model itself is passed as the third
      // object.
      this.model.handleEvent(1049606, index, index == this.selectedIndex ? 1 : 0, 0, painter, this.scratchRect, this.model);
      row++;
      index++;
    }

    if (this.showScrollBar) {
      // With a zero row count the thumb would fill the whole track.
      int thumbHeight = rowCount != 0 ? Math.max(20, visibleRows * this.bounds.height / rowCount) : this.bounds.height;
      if (rowCount > visibleRows) {
        DialogFactory.paintSeparator(painter, this.bounds.x + this.bounds.width - scrollBarWidth, this.bounds.y, scrollBarWidth, this.bounds.height, this.scrollOffset, thumbHeight);
      } else {
        // When every row fits, the thumb fills the whole track, starting at 0.
        DialogFactory.paintSeparator(painter, this.bounds.x + this.bounds.width - scrollBarWidth, this.bounds.y, scrollBarWidth, this.bounds.height, 0, this.bounds.height);
      }
    }
  }
}

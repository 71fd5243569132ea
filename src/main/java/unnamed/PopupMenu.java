/*
 * Keyboard-driven popup list of MenuItem entries, each drawn with a one-digit prefix and passed by
 * id to its owner listener when chosen. Any change to the entries and every setOpen call relays
 * out the menu, capping its height to the viewport and resetting the visible window
 * firstVisible..lastVisible to the top. handleKey then moves selected, wrapping at both ends, and
 * slides that window to keep it in view. A menu of type 1 works as a submenu: openSubmenu links it
 * both ways with a non-type-1 menu through parentMenu, the outer menu paints it beside the chosen
 * row, and choosing a plain entry in it closes both. Highlighted entries keep the menu open when
 * chosen and show an arrow; hidden ones are drawn in a separate colour and ignored.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PopupMenu
{
    /**
     * 1 marks a submenu: LEFT closes it, it gets no extra 5 pixels of width, and choosing a plain
     * entry closes its linked menu too.
     */
    public int type = 0;
    public Rect bounds = null;
    public Vector entries = null;
    public int selected;
    public boolean open = false;
    public GameCanvas host;
    public Font font;
    public int itemHeight;
    public int textInset = 5;
    public int itemPadding;
    /**
     * Two-way link set by openSubmenu: in an outer menu it points to the open submenu, in a
     * submenu back to the outer menu; cleared when the menu closes.
     */
    public PopupMenu parentMenu = null;
    public boolean submenuOpen = false;
    /**
     * Submenu offset from this menu's top-left corner, set by openSubmenu and clamped in paintAt.
     */
    private int submenuX = 0;
    private int submenuY = 0;
    /**
     * Raised by setOpen changes and by navigation that lands on the first or last entry; markClean
     * lowers it.
     */
    public boolean dirty = false;

    /**
     * Number of rows that fit, from layoutEntries; less than entries.size() when the menu scrolls.
     */
    public int visibleCount;
    /**
     * Drawn entries run from firstVisible up to but not including lastVisible, a window
     * visibleCount wide that handleKey shifts as one.
     */
    public int firstVisible;
    public int lastVisible;

    public PopupMenu( GameCanvas host )
    {
        font = TextRenderer.titleFont;
        itemHeight = font.getHeight();
        itemPadding = 2;
        bounds = new Rect();
        entries = ( new Vector() );
        this.host = host;
    }

    public PopupMenu( GameCanvas host, int type )
    {
        this( host );
        this.type = type;
    }

    public final boolean addEntry( MenuItem item )
    {
        // Every change re-runs layoutEntries, which also resets the scroll window to the top.
        entries.addElement( item );
        layoutEntries();
        return true;
    }

    public final boolean insertEntry( MenuItem item, int index )
    {
        try
        {
            // A negative index or one past size makes Vector throw, and the false return comes
            // before any layout change.
            entries.insertElementAt( item, index );
            layoutEntries();
            return true;
        } catch ( Exception ex )
        {
            return false;
        }
    }

    /**
     * Scans in order and returns the first entry whose id equals the key.
     */
    private MenuItem findEntryByKey( int i )
    {
        MenuItem item = null;
        int index;
        for ( index = 0; index < entries.size(); ++index )
        {
            if ( ( item = ( MenuItem ) entries.elementAt( index ) ).id == i )
            {
                return item;
            }
        }
        return item;
    }

    public final void clear()
    {
        entries.removeAllElements();
        layoutEntries();
    }

    public final boolean handleKey( int keyCode )
    {
        if ( !open )
        {
            return false;
        }
        // Back or clear closes the menu before the empty check, so an empty open menu can still be
        // closed.
        if ( keyCode == AppConfig.backKeyCode() || keyCode == AppConfig.clearKeyCode() )
        {
            setOpen( false );
            return true;
        }
        if ( entries.size() == 0 )
        {
            return false;
        }
        if ( keyCode == AppConfig.selectKeyCode() )
        {
            activateEntry( ( MenuItem ) entries.elementAt( selected ) );
            return true;
        }
        if ( GameCanvas.isNumericKey( keyCode ) )
        {
            switch ( keyCode )
            {
                case Canvas.KEY_NUM0:
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
                    // key 1 picks the first entry, key 0 the tenth
                    int index;
                    // Keys past the last entry are not consumed; only the first ten entries have a
                    // number key.
                    if ( entries.size() <= ( index = ( keyCode - Canvas.KEY_NUM0 - 1 + 10 ) % 10 ) )
                    {
                        return false;
                    }
                    activateEntry( ( MenuItem ) entries.elementAt( index ) );
                    return true;
                default:
                    break;
            }
        } else
        {
            int gameAction = host.getGameAction( keyCode );
            if ( open )
            {
                switch ( gameAction )
                {
                    case Canvas.UP:
                        if ( selected > 0 )
                        {
                            --selected;
                        } else
                        {
                            // UP from the first entry wraps to the last.
                            selected = entries.size() - 1;
                        }
                        if ( selected == 0 || selected == entries.size() - 1 )
                        {
                            dirty = true;
                        }
                        // After a wrap the window jumps to end at the last entry; e.g. 15 entries
                        // and 10 visible: selected 14 moves the window from 0..10 to 5..15.
                        while ( selected >= lastVisible )
                        {
                            ++firstVisible;
                            ++lastVisible;
                        }
                        // A normal step above the window scrolls it up one row.
                        if ( selected < firstVisible )
                        {
                            --firstVisible;
                            --lastVisible;
                        }
                        return true;
                    case Canvas.LEFT:
                        if ( type == 1 )
                        {
                            setOpen( false );
                            return true;
                        }
                        break;
                    case Canvas.RIGHT:
                        MenuItem menuEntry;
                        // RIGHT only activates highlighted entries, which activateEntry leaves
                        // open.
                        if ( ( menuEntry = ( MenuItem ) entries.elementAt( selected ) ).isHighlighted() )
                        {
                            activateEntry( menuEntry );
                            return true;
                        }
                        break;
                    case Canvas.DOWN:
                        if ( selected < entries.size() - 1 )
                        {
                            ++selected;
                        } else
                        {
                            // DOWN from the last entry wraps to the first, and the while loop
                            // below then slides the window back to the start.
                            selected = 0;
                        }
                        if ( selected == 0 || selected == entries.size() - 1 )
                        {
                            dirty = true;
                        }
                        if ( selected >= lastVisible )
                        {
                            ++firstVisible;
                            ++lastVisible;
                        }
                        while ( selected < firstVisible )
                        {
                            --firstVisible;
                            --lastVisible;
                        }
                        return true;
                    case Canvas.FIRE:
                        activateEntry( ( MenuItem ) entries.elementAt( selected ) );
                        return true;
                    default:
                        break;
                }
            }
        }
        return false;
    }

    private void activateEntry( MenuItem item )
    {
        // Hidden entries can be selected but do nothing.
        if ( item.isHidden() )
        {
            return;
        }
        // Highlighted entries leave the menu open; others close it, and in a submenu the linked
        // outer menu is closed first.
        if ( !item.isHighlighted() )
        {
            if ( type == 1 )
            {
                parentMenu.setOpen( false );
            }
            setOpen( false );
        }
        PhraseActionListener listener;
        if ( ( listener = item.owner ) != null )
        {
            // The listener runs after any closing, so it sees the menu already shut.
            listener.onAction( item.id );
        }
    }

    public final void paint( Graphics graphics )
    {
        paintAt( bounds.left, bounds.top, graphics );
    }

    public final void paintAt( int x, int y, Graphics graphics )
    {
        graphics.setFont( font );
        bounds.left = x;
        bounds.top = y;
        // Width is cut so the menu ends at the viewport's right edge.
        if ( bounds.width + x > host.getViewportCopy().width )
        {
            bounds.width = host.getViewportCopy().width - x;
        }
        int rowHeight = itemHeight + itemPadding * 2;
        graphics.setColor( AppConfig.menuBackground );
        int height = bounds.height;
        int top = bounds.top;
        // layoutEntries left room for half a row in a scrolling menu; in the middle of the list
        // the box also grows upward by that half, so both scroll arrows fit.
        if ( visibleCount != entries.size() && firstVisible > 0 && lastVisible < entries.size() )
        {
            top -= itemHeight / 2;
            height += itemHeight / 2;
        }
        graphics.fillRect( bounds.left, top, bounds.width, height );
        graphics.setColor( AppConfig.menuText );
        graphics.drawRect( bounds.left, top, bounds.width - 1, height - 1 );
        int index, rowTop;
        for ( index = firstVisible; index < lastVisible && index < entries.size(); ++index )
        {
            // Rows drop half an item once scrolled past the top, leaving room for the up arrow;
            // when the box was grown upward this lands back on bounds.top.
            rowTop = ( visibleCount != entries.size() && firstVisible > 0 ) ? ( top + itemHeight / 2 ) : top;
            rowTop = rowTop + itemPadding + ( index - firstVisible ) * rowHeight;
            if ( index == selected )
            {
                graphics.setColor( AppConfig.menuHighlight );
                graphics.fillRect( x + 2, rowTop, bounds.width - 4, rowHeight );
            }
            MenuItem menuEntry;
            if ( ( menuEntry = ( MenuItem ) entries.elementAt( index ) ).isHidden() )
            {
                graphics.setColor( 0x808080 );
            } else
            {
                graphics.setColor( AppConfig.focusBorder );
            }
            // Prefix is (index + 1) % 10, so entries 1 to 9 read 1 to 9 and the tenth reads 0,
            // matching handleKey; anchor 20 is TOP | LEFT.
            TextRenderer.drawString( ( new StringBuffer( String.valueOf( ( index + 1 ) % 10 ) ) ).append( ". " ).append( menuEntry.label ).toString(), textInset + x, rowTop + itemPadding, 20, graphics );
            if ( menuEntry.isHighlighted() )
            {
                // A right-pointing arrow marks an entry that keeps the menu open.
                graphics.fillTriangle( x + bounds.width - 8, rowTop + rowHeight / 2 - 4, x + bounds.width - 8, rowTop + rowHeight / 2 + 4, x + bounds.width - 4, rowTop + rowHeight / 2 );
            }
        }
        // Four lines of width 1, 3, 5 and 7 form an up arrow at the top edge; the block below
        // mirrors it as a down arrow.
        if ( firstVisible > 0 )
        {
            graphics.drawLine( x + bounds.width / 2, top + itemPadding, x + bounds.width / 2, top + itemPadding );
            graphics.drawLine( x + bounds.width / 2 - 1, top + itemPadding + 1, x + bounds.width / 2 + 1, top + itemPadding + 1 );
            graphics.drawLine( x + bounds.width / 2 - 2, top + itemPadding + 2, x + bounds.width / 2 + 2, top + itemPadding + 2 );
            graphics.drawLine( x + bounds.width / 2 - 3, top + itemPadding + 3, x + bounds.width / 2 + 3, top + itemPadding + 3 );
        }
        if ( lastVisible < entries.size() )
        {
            graphics.drawLine( x + bounds.width / 2, top + height - itemPadding - 1, x + bounds.width / 2, top + height - itemPadding - 1 );
            graphics.drawLine( x + bounds.width / 2 - 1, top + height - itemPadding - 2, x + bounds.width / 2 + 1, top + height - itemPadding - 2 );
            graphics.drawLine( x + bounds.width / 2 - 2, top + height - itemPadding - 3, x + bounds.width / 2 + 2, top + height - itemPadding - 3 );
            graphics.drawLine( x + bounds.width / 2 - 3, top + height - itemPadding - 4, x + bounds.width / 2 + 3, top + height - itemPadding - 4 );
        }
        if ( submenuOpen )
        {
            // Keeps the submenu's right edge 2 pixels inside the viewport, but never nearer than 4
            // pixels to this menu's left edge; it is drawn last so it covers this menu.
            if ( x + submenuX + parentMenu.bounds.width > host.getViewportCopy().width - 2 )
            {
                submenuX = host.getViewportCopy().width - 2 - x - parentMenu.bounds.width;
            }
            if ( submenuX < 4 )
            {
                submenuX = 4;
            }
            parentMenu.paintAt( x + submenuX, y + submenuY, graphics );
        }
        // Leaves the small font selected for the caller.
        graphics.setFont( TextRenderer.smallFont );
    }

    public final void setPosition( int x, int y )
    {
        bounds.left = x;
        bounds.top = y;
    }

    public final void setOpen( boolean show )
    {
        // Opening an empty menu is refused; a real change resets the selection and drops any
        // submenu state.
        if ( show && entries.size() == 0 )
        {
            return;
        }
        if ( show != open )
        {
            selected = 0;
            dirty = true;
            submenuOpen = false;
            if ( !show )
            {
                // A closing submenu tells its outer menu it is gone before the link is cut.
                if ( type == 1 )
                {
                    parentMenu.submenuOpen = false;
                }
                parentMenu = null;
            }
            open = show;
        }
        // Runs even when the state is unchanged, moving the window back to the top while selected
        // stays where it was.
        layoutEntries();
    }

    public final int getBoundsHeight()
    {
        return bounds.height;
    }

    private void layoutEntries()
    {
        // Full height is one row per entry plus padding; rows are dropped until it fits under the
        // viewport height less 24, 28 and one row. E.g. itemHeight 12, padding 2, viewport 320:
        // limit 252; 20 entries give 324, five rows go, leaving 15 rows at 244, then half a row
        // makes 250.
        bounds.height = entries.size() * ( itemHeight + itemPadding * 2 ) + itemPadding * 2;
        visibleCount = entries.size();
        while ( bounds.height > host.getViewportCopy().height - 24 - 28 - itemHeight - itemPadding * 2 )
        {
            bounds.height -= itemHeight + itemPadding * 2;
            --visibleCount;
        }
        if ( visibleCount != entries.size() )
        {
            bounds.height += itemHeight / 2;
        }
        firstVisible = 0;
        lastVisible = visibleCount;
        // Width is the widest numbered label plus both insets, at least 10, with 5 more for
        // non-submenu menus.
        bounds.width = textInset * 2;
        int i = 0;
        for ( ; i < entries.size(); ++i )
        {
            MenuItem item = ( MenuItem ) entries.elementAt( i );
            int width;
            if ( ( width = font.stringWidth( ( new StringBuffer( String.valueOf( ( i + 1 ) % 10 ) ) ).append( ". " ).append( item.label ).toString() ) + textInset * 2 + ( ( type != 1 ) ? 5 : 0 ) ) > bounds.width )
            {
                bounds.width = width;
            }
        }
    }

    public final void markClean()
    {
        dirty = false;
    }

    /**
     * Needs this menu not to be type 1 and the given one to be type 1.
     */
    public final void openSubmenu(PopupMenu parent, int index) {
        MenuItem item = findEntryByKey(index);
        if (type != 1 && parent.type == 1 && item != null) {
            parentMenu = parent;
            parent.parentMenu = this;
            // The submenu overlaps this menu's right edge by 10 pixels, level with the chosen
            // entry's row.
            submenuX = bounds.width - 10;
            submenuY = entries.indexOf(item) * (itemHeight + itemPadding * 2);
            // Clamped so its bottom does not pass this menu's bottom; e.g. rows of 16 and entry 5
            // give y 80, and with heights 100 and 40 it moves to 60.
            if (submenuY + parent.bounds.height > bounds.height) {
                submenuY = bounds.height - parent.bounds.height;
            }
            parent.setOpen(true);
            submenuOpen = true;
        }
    }
}

/*
 * Plain mutable holder for the position, offset and coordinate used to anchor a RecyclerView
 * layout, plus whether layout runs from the end.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class LayoutAnchorInfo {
   public boolean layoutFromEnd;
   public int position;
   public int offset;
   public RecyclerView recyclerView;
   public int coordinate;
}

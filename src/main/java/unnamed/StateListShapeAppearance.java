/*
 * Builds and resolves a shape whose geometry depends on view state, the way a color state list
 * works for colors. createFromResource reads an XML selector resource into a ShapeStateBuilder;
 * parseStateItems turns each item element into a state spec paired with a ShapeModel, and the
 * builder then produces this object. resolveForState picks the first spec matching the given
 * state, falling back to the first that matches the wildcard, and then replaces any corner that
 * has its own StateCornerSize. getShape, withCornerSize and withTransform work on the default
 * shape with default corner sizes, and toBuilder copies everything back into a builder.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;
import android.view.ContextThemeWrapper;

import com.zenletor.hack.R;

import java.io.IOException;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParserException;

public final class StateListShapeAppearance implements ShapeAppearance {
   /**
    * Counts the used entries of stateSpecs and stateShapes; the arrays can be longer than this.
    */
   public final int numStates;
   public final ShapeModel defaultShape;
   public final int[][] stateSpecs;
   public final ShapeModel[] stateShapes;
   /**
    * A null corner means the shape's own corner is kept; a non-null one overrides it per state.
    */
   public final StateCornerSize topLeftCornerSize;
   public final StateCornerSize topRightCornerSize;
   public final StateCornerSize bottomLeftCornerSize;
   public final StateCornerSize bottomRightCornerSize;

   public StateListShapeAppearance(ShapeStateBuilder builder) {
      this.numStates = builder.stateCount;
      this.defaultShape = (ShapeModel) builder.defaultShape;
      this.stateSpecs = (int[][]) builder.stateSpecs;
      this.stateShapes = (ShapeModel[]) builder.stateShapes;
      this.topLeftCornerSize = (StateCornerSize) builder.topLeftCornerSize;
      this.topRightCornerSize = (StateCornerSize) builder.topRightCornerSize;
      this.bottomLeftCornerSize = (StateCornerSize) builder.bottomLeftCornerSize;
      this.bottomRightCornerSize = (StateCornerSize) builder.bottomRightCornerSize;
   }

   public static void parseStateItems(
      ShapeStateBuilder builder, Context context, XmlResourceParser parser, AttributeSet attrs, Resources.Theme theme
   ) throws IOException, XmlPullParserException {
      // Direct children of the selector sit one level deeper; for a selector at depth 1, items are
      // at depth 2.
      int innerDepth = parser.getDepth() + 1;

      while (true) {
         int type = parser.next();
         // Event 1 is END_DOCUMENT, so a truncated file simply ends the loop.
         if (type == 1) {
            return;
         }

         int depth = parser.getDepth();
         // An END_TAG (event 3) above item depth is the selector closing, which ends parsing.
         if (depth < innerDepth && type == 3) {
            return;
         }

         // Only START_TAG events (event 2) named item are read; anything nested deeper is skipped.
         if (type == 2 && depth <= innerDepth && parser.getName().equals("item")) {
            Resources resources = context.getResources();
            int[] itemAttrs = StyleableAttrs.shapeItemAttrs;
            TypedArray array;
            // Without a theme the attributes are read raw, so theme references in them are not
            // resolved.
            if (theme == null) {
               array = resources.obtainAttributes(attrs, itemAttrs);
            } else {
               array = theme.obtainStyledAttributes(attrs, itemAttrs, 0, 0);
            }

            // Index 0 is the shape appearance style and index 1 the overlay; both read 0 when
            // missing.
            int shapeAppearanceId = array.getResourceId(0, 0);
            int overlayId = array.getResourceId(1, 0);
            // Corners the style does not set fall back to a zero size.
            FixedCornerSize defaultCornerSize = new FixedCornerSize(0.0F);
            // The style becomes a theme over the context so shape attributes resolve from it; the
            // overlay is applied with force true so its values replace the style's.
            Context themedContext = new ContextThemeWrapper(context, shapeAppearanceId);
            if (overlayId != 0) {
               themedContext.getTheme().applyStyle(overlayId, true);
            }

            ShapeModel shape = ShapeModel.builderFromAttributes(
               themedContext.obtainStyledAttributes(StyleableAttrs.shapeAppearanceAttrs), defaultCornerSize
            ).build();
            array.recycle();
            int attributeCount = attrs.getAttributeCount();
            // Sized for the case where every attribute is a state; specLength tracks how much is
            // filled.
            int[] stateSpec = new int[attributeCount];
            int specLength = 0;

            for (int index = 0; index < attributeCount; index++) {
               int attrId = attrs.getAttributeNameResource(index);
               // The two style attributes are skipped, and every other attribute counts as a
               // state.
               if (attrId != R.attr.shapeAppearance && attrId != R.attr.shapeAppearanceOverlay) {
                  int nextLength = specLength + 1;
                  // a state set to false is stored as a negative id
                  if (!attrs.getAttributeBooleanValue(index, false)) {
                     attrId = -attrId;
                  }

                  // For state_pressed="true" and state_enabled="false", the spec becomes [pressed,
                  // -enabled].
                  stateSpec[specLength] = attrId;
                  specLength = nextLength;
               }
            }

            // The trimmed spec holds only the first specLength ids, and items are added in
            // document order, which is the order resolveForState searches.
            builder.addState(StateSet.trimStateSet(stateSpec, specLength), shape);
         }
      }
   }

   public static StateListShapeAppearance createFromResource(Context context, TypedArray array, int index) {
      int resourceId = array.getResourceId(index, 0);
      // Returns null when the attribute holds no resource or the resource is not of type xml, such
      // as a plain dimension.
      if (resourceId == 0 || !Objects.equals(context.getResources().getResourceTypeName(resourceId), "xml")) {
         return null;
      }

      ShapeStateBuilder builder = new ShapeStateBuilder(2);
      // Starts from an empty builder so only items from this resource are added.
      builder.reset();

      try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
         AttributeSet attrs = Xml.asAttributeSet(parser);
         int type;
         // Skips everything before the first start tag; reaching END_DOCUMENT first leads to the
         // exception below.
         do {
            type = parser.next();
         } while (type != 2 && type != 1);

         if (type != 2) {
            throw new XmlPullParserException("No start tag found");
         }

         // A root element other than selector adds no items.
         if (parser.getName().equals("selector")) {
            parseStateItems(builder, context, parser, attrs, context.getTheme());
         }
      } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
         // Any parse or lookup failure discards partly added items, and build then runs on the
         // reset builder.
         builder.reset();
      }

      return builder.build();
   }

   @Override
   public final ShapeModel withCornerSize(float cornerSize) {
      // Applies the given size to the default shape with default corner sizes, not to any state's
      // shape.
      return this.buildCornerShape().withCornerSize(cornerSize);
   }

   @Override
   public final ShapeModel resolveForState(int[] state) {
      int count = this.numStates;
      int[][] specs = this.stateSpecs;
      int match = -1;

      // The first matching spec wins, so more specific items must come earlier; with specs
      // [pressed] and [] and state {pressed, enabled}, index 0 is chosen.
      for (int index = 0; index < count; index++) {
         if (StateSet.stateSetMatches(specs[index], state)) {
            match = index;
            break;
         }
      }

      // With no direct match, the first spec that matches the wildcard, such as an item with no
      // states, is used.
      if (match < 0) {
         int[] wildCard = StateSet.WILD_CARD;

         for (int index = 0; index < count; index++) {
            if (StateSet.stateSetMatches(specs[index], wildCard)) {
               match = index;
               break;
            }
         }
      }

      ShapeModel[] shapes = this.stateShapes;
      StateCornerSize bottomRight = this.bottomRightCornerSize;
      StateCornerSize bottomLeft = this.bottomLeftCornerSize;
      StateCornerSize topRight = this.topRightCornerSize;
      StateCornerSize topLeft = this.topLeftCornerSize;
      // With no corner overrides the stored shape is returned as is, with no rebuild.
      if (topLeft == null && topRight == null && bottomLeft == null && bottomRight == null) {
         return shapes[match];
      } else {
         ShapeBuilder shapeBuilder = shapes[match].toBuilder();
         if (topLeft != null) {
            // Each set corner resolves its own size for the same state, replacing the matched
            // shape's corner.
            shapeBuilder.topLeftCornerSize = topLeft.getForState(state);
         }

         if (topRight != null) {
            shapeBuilder.topRightCornerSize = topRight.getForState(state);
         }

         if (bottomLeft != null) {
            shapeBuilder.bottomLeftCornerSize = bottomLeft.getForState(state);
         }

         if (bottomRight != null) {
            shapeBuilder.bottomRightCornerSize = bottomRight.getForState(state);
         }

         return shapeBuilder.build();
      }
   }

   @Override
   public final ShapeModel getShape() {
      return this.buildCornerShape();
   }

   @Override
   public final ShapeModel withTransform(CornerSizeTransform transform) {
      return this.buildCornerShape().withTransform(transform);
   }

   @Override
   public final boolean isStateful() {
      // Stateful when there is more than one item or any corner has more than one state; one item
      // with a two-state top-right corner gives true.
      if (this.numStates <= 1) {
         StateCornerSize cornerSize = this.topLeftCornerSize;
         if (cornerSize == null || cornerSize.stateCount <= 1) {
            cornerSize = this.topRightCornerSize;
            if (cornerSize == null || cornerSize.stateCount <= 1) {
               cornerSize = this.bottomLeftCornerSize;
               if (cornerSize == null || cornerSize.stateCount <= 1) {
                  cornerSize = this.bottomRightCornerSize;
                  if (cornerSize == null || cornerSize.stateCount <= 1) {
                     return false;
                  }
               }
            }
         }
      }

      return true;
   }

   /**
    * Each set corner contributes its default size; unset corners keep the default shape's own.
    */
   public final ShapeModel buildCornerShape() {
      ShapeModel shape = this.defaultShape;
      StateCornerSize bottomRight = this.bottomRightCornerSize;
      StateCornerSize bottomLeft = this.bottomLeftCornerSize;
      StateCornerSize topRight = this.topRightCornerSize;
      StateCornerSize topLeft = this.topLeftCornerSize;
      if (topLeft == null && topRight == null && bottomLeft == null && bottomRight == null) {
         return shape;
      } else {
         ShapeBuilder shapeBuilder = shape.toBuilder();
         if (topLeft != null) {
            shapeBuilder.topLeftCornerSize = topLeft.defaultSize;
         }

         if (topRight != null) {
            shapeBuilder.topRightCornerSize = topRight.defaultSize;
         }

         if (bottomLeft != null) {
            shapeBuilder.bottomLeftCornerSize = bottomLeft.defaultSize;
         }

         if (bottomRight != null) {
            shapeBuilder.bottomRightCornerSize = bottomRight.defaultSize;
         }

         return shapeBuilder.build();
      }
   }

   public final ShapeStateBuilder toBuilder() {
      ShapeStateBuilder builder = new ShapeStateBuilder(2);
      builder.stateCount = this.numStates;
      builder.defaultShape = this.defaultShape;
      // New arrays keep the source lengths as capacity, but only numStates entries are copied; the
      // inner spec arrays, shapes and corner objects are shared, not duplicated.
      builder.stateSpecs = new int[this.stateSpecs.length][];
      builder.stateShapes = new ShapeModel[this.stateShapes.length];
      int[][] specs = this.stateSpecs;
      System.arraycopy(specs, 0, (int[][]) builder.stateSpecs, 0, this.numStates);
      ShapeModel[] shapes = this.stateShapes;
      System.arraycopy(shapes, 0, (ShapeModel[]) builder.stateShapes, 0, builder.stateCount);
      builder.topLeftCornerSize = this.topLeftCornerSize;
      builder.topRightCornerSize = this.topRightCornerSize;
      builder.bottomLeftCornerSize = this.bottomLeftCornerSize;
      builder.bottomRightCornerSize = this.bottomRightCornerSize;
      return builder;
   }
}

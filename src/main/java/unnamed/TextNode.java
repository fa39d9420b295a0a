/*
 * Represents a text node in an HTML tree: it names itself "#text", escapes its raw value when
 * serialized, normalizes it when read as text, and every cloning path returns a TextNode copy.
 */
package unnamed;

public class TextNode extends LeafNode {
   public TextNode(String text) {
      super(text);
   }

   public static boolean endsWithSpace(StringBuilder builder) {
      boolean result;
      // An empty builder gives false, so a leading space is never treated as following a space.
      if (builder.length() != 0 && builder.charAt(builder.length() - 1) == ' ') {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public TextNode copy() {
      return (TextNode) super.cloneNode();
   }

   @Override
   public String getNodeName() {
      return "#text";
   }

   public String getText() {
      // Returns the normalized form of the stored value, while serialize writes the raw value.
      return TextUtil.normalizeText(this.getCoreValue());
   }

   @Override
   public void serialize(HtmlOutput output, OutputOptions options) {
      // The raw value is escaped on output, so markup characters in the text do not become tags.
      HtmlEscaper.escape(output, this.getCoreValue(), options, 1);
   }

   @Override
   public final String toString() {
      return this.toHtml();
   }

   /**
    * Both clone entry points go through copy, so each returns a TextNode.
    */
   @Override
   public Object clone() {
      return this.copy();
   }

   @Override
   public HtmlNode cloneNode() {
      return this.copy();
   }
}

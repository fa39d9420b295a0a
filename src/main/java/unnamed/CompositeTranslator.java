/*
 * Chains several text translators and, at each index, lets the first one that handles the input
 * write output and report how many characters it consumed. Order of the constructor arguments sets
 * priority.
 */
package unnamed;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.stream.Stream;

public final class CompositeTranslator extends CharSequenceTranslator {
   public final ArrayList translators;

   public CompositeTranslator(CharSequenceTranslator... items) {
      this.translators = new ArrayList();
      // Keeps only the items TranslatorFilter accepts and appends them in argument order, which
      // fixes their priority.
      Stream.of(items).filter(new TranslatorFilter()).forEach(new ListAppender(this.translators, 0));
   }

   @Override
   public final int translate(CharSequence input, int index, StringWriter writer) throws IOException {
      ArrayList translators = this.translators;
      int size = translators.size();
      int position = 0;
      while (position < size) {
         Object translator = translators.get(position);
         position++;
         int consumed = ((CharSequenceTranslator) translator).translate(input, index, writer);
         if (consumed != 0) {
            return consumed;
         }
      }

      return 0;
   }
}

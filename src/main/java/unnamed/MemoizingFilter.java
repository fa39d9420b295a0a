/*
 * Wraps another node evaluator and remembers its test result for each root and node pair, so
 * repeated queries over the same tree skip the delegate. The three matching entry points all feed
 * into the abstract matches method, and clearCache drops stored results here and in the delegate.
 */
package unnamed;

import java.util.Map;

public abstract class MemoizingFilter extends NodeEvaluator {
   public final LazyThreadLocal cache;
   public final NodeEvaluator delegate;
   public boolean delegateResult;

   public MemoizingFilter(NodeEvaluator delegate) {
      // Lazily supplies the map from root to per-node results when it is first requested.
      IndexedFactory factory = new IndexedFactory(7);
      this.cache = new LazyThreadLocal(factory, 2);
      this.delegate = delegate;
      // Copied once at construction, so later changes in the delegate's answer are not seen here.
      this.delegateResult = delegate.acceptsNodes();
   }

   public final boolean cachedMatches(HtmlElement root, HtmlNode node, HtmlElement context) {
      // Creates the per-root map on the first query for that root.
      Map perRoot = (Map) ((Map) this.cache.get()).computeIfAbsent(root, new IndexedFunction(6));
      Boolean result = (Boolean) perRoot.get(node);
      // A stored false is a non-null Boolean, so negative results are cached too and the delegate
      // runs at most once per node until the cache is cleared.
      if (result == null) {
         result = this.delegate.test(root, node, context);
         perRoot.put(node, result);
      }

      return result;
   }

   @Override
   public void clearCache() {
      // Clears this layer first, then the delegate's, so no stale result survives in either.
      this.cache.remove();
      this.delegate.clearCache();
   }

   @Override
   public final boolean acceptsNodes() {
      return this.delegateResult;
   }

   public abstract boolean matches(HtmlElement root, HtmlNode node, HtmlElement context);

   /**
    * Leaf-node and element matches pass a null context to the shared matches method.
    */
   @Override
   public final boolean matchesNode(HtmlElement root, LeafNode node) {
      return this.matches(root, node, null);
   }

   @Override
   public final boolean matchesPair(HtmlElement root, HtmlElement element) {
      return this.matches(root, element, null);
   }

   @Override
   public final boolean matchesWithContext(HtmlElement root, HtmlNode node, HtmlElement context) {
      return this.matches(root, node, context);
   }
}

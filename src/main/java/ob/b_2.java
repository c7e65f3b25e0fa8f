package ob;

import ga.e_2;

import r9.l_2;

import vb.n_2;

import wb.i0_2;

/**
 * Keeps the given resolvers through an unchecked cast of the same reference, not a copy.
 */
public final class b_2 implements a_2 {
   private final Iterable<Object> b;
   private final vb.b_2<e_2, i0_2> a;

   public b_2(n_2 storageManager, Iterable<? extends Object> samWithReceiverResolvers) {
      l_2.f(storageManager, "storageManager");
      l_2.f(samWithReceiverResolvers, "samWithReceiverResolvers");
      this.b = (Iterable)samWithReceiverResolvers;
      this.a = storageManager.c();
   }
}

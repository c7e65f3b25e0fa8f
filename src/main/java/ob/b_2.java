/*
 * Implements the Kotlin reflection SAM conversion resolver interface. The constructor rejects a
 * null storage manager or resolver list: checkNotNullParameter throws, naming the parameter. It
 * keeps the SAM-with-receiver resolvers in b and asks the storage manager for a cache, kept in a,
 * that maps class descriptors to simple types that may be null.
 */
package ob;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;

import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

import kotlin.reflect.jvm.internal.impl.types.SimpleType;

public final class b_2 implements kotlin.reflect.jvm.internal.impl.resolve.sam.SamConversionResolver {
   private final Iterable<Object> b;
   private final kotlin.reflect.jvm.internal.impl.storage.CacheWithNullableValues<ClassDescriptor, SimpleType> a;

   public b_2(StorageManager storageManager, Iterable<? extends Object> samWithReceiverResolvers) {
      Intrinsics.checkNotNullParameter(storageManager, "storageManager");
      Intrinsics.checkNotNullParameter(samWithReceiverResolvers, "samWithReceiverResolvers");
      this.b = (Iterable)samWithReceiverResolvers;
      this.a = storageManager.createCacheWithNullableValues();
   }
}

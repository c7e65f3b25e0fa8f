/*
 * Supplies the member functions of a function-type class. computeFunctions picks on the class's
 * kind and returns one invoke descriptor built by FunctionInvokeDescriptors, or an empty list for
 * other kinds.
 */
package descriptors

import declarations.SupertypeDescriptor
import scopes.MemberScopeBase
import storage.StorageManager

public class FunctionTypeMemberScope(storageManager: StorageManager,
                                     containingClass: FunctionClassDescriptor): MemberScopeBase(
    storageManager, containingClass) {

    // Only the Function and SuspendFunction kinds get a member here; every other kind gets none.
    override fun computeFunctions(): List<SupertypeDescriptor> {
        // The cast depends on the constructor passing a FunctionClassDescriptor as
        // containingClass.
        val frd = containingClass as FunctionClassDescriptor
        return when(frd.functionKind) {
            FunctionClassDescriptor.FunctionKind.Function -> {
                // The two branches differ only in this flag, which is false here and true for
                // SuspendFunction.
                listOf<SupertypeDescriptor>(FunctionInvokeDescriptors.create(frd, false))
            }
            FunctionClassDescriptor.FunctionKind.SuspendFunction -> {
                listOf<SupertypeDescriptor>(FunctionInvokeDescriptors.create(frd, true))
            }
            else -> {
                emptyList<SupertypeDescriptor>()
            }
        }
    }
}

/*
 * Resolves an item id to its allocation through the registration code lookup.
 */
package unnamed;

public class ItemLookup
{
   public static Allocation lookupItem(int id)
   {
      return Registration.findByCode(id);
   }
}

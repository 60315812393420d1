/**
 * A growable list of objects, the CLDC stand-in for a list class. size is the number of elements
 * in use; the backing array doubles when it fills up.
 */
public final class ObjectList {
   public int size;
   private Object[] data;

   public ObjectList() {
      this.data = new Object[8];
   }

   public final void add(Object element) {
      if(this.size == this.data.length) {
         // Capacity goes 8, 16, 32 and so on, and is never reduced.
         Object[] grown = new Object[this.data.length * 2];
         System.arraycopy(this.data, 0, grown, 0, this.size);
         this.data = grown;
      }

      this.data[this.size++] = element;
   }

   public final Object elementAt(int index) {
      if(index < 0 || index >= this.size) {
         throw new ArrayIndexOutOfBoundsException(index);
      }

      return this.data[index];
   }

   /**
    * Returns the index of the first element that is the same object or equal to it, or -1.
    */
   public final int indexOf(Object element) {
      for(int i = 0; i < this.size; ++i) {
         // The identity check also finds a null element; equals is only called when the argument
         // is not null.
         if(this.data[i] == element || element != null && element.equals(this.data[i])) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Removes the first match and shifts the later elements down. Returns false when absent.
    */
   public final boolean remove(Object element) {
      int index;
      if((index = this.indexOf(element)) == -1) {
         return false;
      }

      // Moves the size - index - 1 later elements down one; removing the last element moves none.
      System.arraycopy(this.data, index + 1, this.data, index, this.size - index - 1);
      // Clearing the freed slot drops the reference so the object can be collected.
      this.data[--this.size] = null;
      return true;
   }

   public final void clear() {
      // Only the used slots are nulled, and the array keeps its grown length.
      for(int i = 0; i < this.size; ++i) {
         this.data[i] = null;
      }

      this.size = 0;
   }

   /**
    * Copies the elements into target, which must hold at least size elements of a suitable type.
    */
   public final void copyInto(Object[] target) {
      System.arraycopy(this.data, 0, target, 0, this.size);
   }

   public final Item itemAt(int index) {
      return (Item)this.elementAt(index);
   }

   public final Skill skillAt(int index) {
      return (Skill)this.elementAt(index);
   }
}

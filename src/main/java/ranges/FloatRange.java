/*
 * Closed float interval usable as a ComparableRange: contains tests both bounds inclusively, random
 * picks a value inside it, and equals and hashCode treat every empty range as one value, which
 * hashes to -1.
 */
package ranges;

import java.util.concurrent.ThreadLocalRandom;

public final class FloatRange implements ComparableRange {
   private final float min;
   private final float max;

   public FloatRange(float min, float max) {
      this.min = min;
      this.max = max;
   }

   /** A uniformly random value from min (inclusive) to max. */
   public float random() {
      return this.min + ThreadLocalRandom.current().nextFloat() * (this.max - this.min);
   }

   public boolean containsFloat(float value) {
      return this.min <= value && value <= this.max;
   }

   @Override
   public boolean contains(Comparable value) {
      // Any Comparable is cast to Number first, so a String throws ClassCastException, while an
      // Integer 3 is tested as 3.0f.
      return this.containsFloat(((Number)value).floatValue());
   }

   @Override
   public Float getEndInclusive() {
      return this.max;
   }

   @Override
   public Float getStart() {
      return this.min;
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof FloatRange) {
         if (this.isEmpty() && ((FloatRange)other).isEmpty()) {
            return true;
         } else {
            return this.min == ((FloatRange)other).min && this.max == ((FloatRange)other).max;
         }
      } else {
         return false;
      }
   }

   public boolean isEmpty() {
      // Negating the comparison also makes a range with a NaN bound empty, because NaN fails every
      // comparison; 2..1 is empty too.
      return !(this.min <= this.max);
   }

   @Override
   public int hashCode() {
      if (this.isEmpty()) {
         return -1;
      } else {
         int hash = Float.floatToIntBits(this.min) * 31;
         return hash + Float.floatToIntBits(this.max);
      }
   }

   @Override
   public String toString() {
      return this.min + ".." + this.max;
   }
}

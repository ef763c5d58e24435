/*
 * Holds a growable, zero-terminated byte string: the text runs from index 0 to the first 0 byte,
 * and any bytes after it are spare capacity. setBytes is used by every constructor and by
 * copyFrom, and it makes an exact-size copy. append and insertByte grow the array in place through
 * ensureCapacity. parseInt, contentEquals and equals read only up to the terminator, whose
 * position comes from GameBoard.stringLength rather than from the array length.
 */
package unnamed;

public final class CStringBuffer {
   public byte[] bytes;

   public CStringBuffer() {
      this.setBytes(new byte[]{0}, 0, 0);
   }

   public CStringBuffer(byte value) {
      // formatInt returns where the digits begin, and they run from there to the end of the
      // 16-byte scratch array, hence the length 16 - start.
      byte[] digits = new byte[16];
      int start = GameBoard.formatInt(digits, value);
      this.setBytes(digits, start, 16 - start);
   }

   public CStringBuffer(int value) {
      byte[] digits = new byte[16];
      int start = GameBoard.formatInt(digits, value);
      this.setBytes(digits, start, 16 - start);
   }

   public CStringBuffer(CStringBuffer other) {
      this.setBytes(other.bytes, 0, GameBoard.stringLength(other.bytes));
   }

   public CStringBuffer(CStringBuffer other, int offset, int length) {
      this.setBytes(other.bytes, offset, length);
   }

   public CStringBuffer(String text) {
      this();
      this.append(GameBoard.toByteString(text).bytes);
   }

   public CStringBuffer(short value) {
      byte[] digits = new byte[16];
      int start = GameBoard.formatInt(digits, value);
      this.setBytes(digits, start, 16 - start);
   }

   public CStringBuffer(byte[] source) {
      this.setBytes(source, 0, GameBoard.stringLength(source));
   }

   /**
    * Grows only when length characters plus the terminator no longer fit, and rounds up to a
    * multiple of 16: for length 20 that is ((21 >> 4) + 1) << 4 = 32. The copy loop stops right
    * after it has moved the old terminator.
    */
   private void ensureCapacity(int length) {
      if(length + 1 > this.bytes.length) {
         byte[] old = this.bytes;
         this.bytes = new byte[(length + 1 >> 4) + 1 << 4];
         byte[] grown = this.bytes;

         for(int i = 0; (grown[i] = old[i]) != 0; ++i) {
            ;
         }
      }

   }

   /**
    * Place starts at 10^length and is divided by 10 before each byte is read, so "123" adds 100,
    * 20 and 3. A leading '-' (45) uses up one place and only sets the sign, so "-12" adds 10 and 2
    * and then negates to -12. An empty string returns 0.
    */
   public final int parseInt() {
      int length = GameBoard.stringLength(this.bytes);
      if(length != 0) {
         long place = 1L;

         for(int i = 0; i < length; ++i) {
            place *= 10L;
         }

         boolean negative = false;
         int result = 0;

         for(int i = 0; place != 1L; ++i) {
            place /= 10L;
            byte digit = this.bytes[i];
            if(digit == 45) {
               negative = true;
            } else {
               result = (int)(result + (digit - 48) * place);
            }
         }

         if(negative) {
            result = -result;
         }

         return result;
      } else {
         return 0;
      }
   }

   public final CStringBuffer copyFrom(CStringBuffer other) {
      this.setBytes(other.bytes, 0, GameBoard.stringLength(other.bytes));
      return this;
   }

   public final CStringBuffer append(byte[] source) {
      // Copies sourceLength + 1 bytes so that the source's terminator lands after the joined text.
      // Passing this buffer's own array leaves it unchanged.
      if(this.bytes != source) {
         int length = GameBoard.stringLength(this.bytes);
         int sourceLength = GameBoard.stringLength(source);
         this.ensureCapacity(length + sourceLength);
         GameBoard.copyString(this.bytes, source, length, 0, sourceLength + 1);
      }

      return this;
   }

   /**
    * Shifts from the terminator downward, so each byte moves before it is overwritten.
    * ensureCapacity(length + 1) leaves room for the terminator at length + 1. An index past the
    * end changes nothing.
    */
   public final void insertByte(int index, byte value) {
      int length = GameBoard.stringLength(this.bytes);
      if(index <= length) {
         this.ensureCapacity(length + 1);

         for(int i = length + 1; i > index; --i) {
            this.bytes[i] = this.bytes[i - 1];
         }

         this.bytes[index] = value;
      }

   }

   /**
    * Removes count bytes at index by copying each later byte back, up to and including the
    * terminator. index + count must not pass the terminator.
    */
   public final void shiftLeft(int index, int count) {
      byte moved;
      do {
         this.bytes[index] = this.bytes[index + count];
         moved = this.bytes[index];
         ++index;
      } while(moved != 0);

   }

   /**
    * Reads a short length prefix and then exactly that many bytes, into an array sized to the
    * prefix.
    */
   public final void readFrom(ObjectDecoder decoder) {
      short length = decoder.readShort();
      AssetSegmentStream reader = decoder.reader;
      this.bytes = null;
      byte[] data = new byte[length];
      reader.readFully(data, 0, length);
      this.bytes = data;
   }

   public final void setBytes(byte[] source, int offset, int length) {
      // Passing the buffer's own array does nothing. Otherwise the new array is length + 1 long
      // and its last byte is forced to 0.
      if(this.bytes != source) {
         this.bytes = null;
         this.bytes = new byte[length + 1];
         GameBoard.copyString(this.bytes, source, 0, offset, length);
         this.bytes[this.bytes.length - 1] = 0;
      }

   }

   public final CStringBuffer appendedCopy(byte[] suffix) {
      CStringBuffer copy = new CStringBuffer(this.bytes);
      copy.append(suffix);
      return copy;
   }

   /**
    * Compares only the bytes before each terminator, so spare capacity never affects equality.
    */
   public final boolean contentEquals(CStringBuffer other) {
      int length = GameBoard.stringLength(this.bytes);
      if(GameBoard.stringLength(other.bytes) == length) {
         byte[] otherBytes = other.bytes;

         for(int i = 0; i < length; ++i) {
            if(this.bytes[i] != otherBytes[i]) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public final boolean equals(Object other) {
      return other instanceof CStringBuffer?this.contentEquals((CStringBuffer)other):false;
   }
}

import java.util.Random;

/**
 * Integer helpers for 13-bit fixed point values, random numbers, array filling, shuffling,
 * sorting, a timed phase cycle stored in an int array, and row and column layout tables.
 */
public final class MathUtil
{
  static
  {
    // Direction offset tables for 4 and 8 directions (not used).
    int[] dx4 = {0, 1, 0, -1};
    int[] dy4 = {-1, 0, 1, 0};
    int[] dx8 = {0, 1, 1, 1, 0, -1, -1, -1};
    int[] dy8 = {-1, -1, 0, 1, 1, 1, 0, -1};
  }
  
  /**
   * Fixed point values hold 13 fractional bits, so 1.0 is 8192 and 2.5 is 20480.
   */
  public static final int FIX_SHIFT = 13;
  /**
   * Low 13 bits, the fractional part of a fixed point value: 8191.
   */
  public static final int FIX_MASK = (1 << FIX_SHIFT) - 1;

  private static int seed;


  private MathUtil()
  {
  }

  public static final int nextRandom()
  {
    // Linear congruential step; the mask keeps 27 bits, so seed stays non-negative and the % below
    // gives 0..99.
    seed = ((seed * 1103515245) + 12345) & 0x7FFFFFF;
    return (seed % 100);
  }

  public static final int min(int a, int b)
  {
    return (a < b ? a : b);
  }

  public static final int max(int a, int b)
  {
    return (a > b ? a : b);
  }

  public static final int abs(int v)
  {
    return (v >= 0 ? v : -v);
  }

  /**
   * Unlike %, the result takes the sign of m: mod(-3, 5) is 2, not -3. With a positive m the
   * result is in 0..m-1; m of zero throws ArithmeticException.
   */
  public static int mod(int x, int m)
  {
      int r = (x % m);
      if (r < 0)
      {
          r = r + m;
      }

      return r;
  }

  public static final int fixedToInt(int value)
  {
    // Shifting the magnitude rounds toward zero on both sides: -12288 (-1.5) gives -1, whereas
    // -12288 >> 13 would give -2.
    return (value < 0 ? -(-value >> FIX_SHIFT) : value >> FIX_SHIFT);
  }

  public static final int intToFixed(int value)
  {
    // Bits above 18 of the magnitude are lost, so only values up to about 262143 convert without
    // overflow.
    return (value < 0 ? -(-value << FIX_SHIFT) : value << FIX_SHIFT);
  }

  // Sqrt for fixed point value.
  public static final int fixedSqrt(int a)
  {
    int LOOP_COUNT = 8;
    // Newton's method starting from (a + 1.0) / 2, which is never below the root for a >= 0. Eight
    // rounds is a fixed count with no convergence check.
    int x = (a + (1 << FIX_SHIFT)) >> 1;

    int loop;
    for (loop = 0; loop < LOOP_COUNT; loop++)
    {
      x = (x + divideFixed(a, x)) >> 1;
    }

    return x;
  }

  // Divide of two fixed point values.
  private static final int divideFixed(int a, int b)
  {
    // A zero dividend returns 0 at once, before the bit-count loop below, which never ends on a
    // zero input.
    if (a == 0)
    {
      return 0;
    }

    // Division by zero saturates to the largest magnitude with the sign of a instead of throwing.
    if (b == 0)
    {
      if (a < 0)
      {
        return -Integer.MAX_VALUE;
      }

      return Integer.MAX_VALUE;
    }

    boolean aNegative = false;
    boolean bNegative = false;

    if (a < 0)
    {
      a = -a;
      aNegative = true;
    }

    if (b < 0)
    {
      b = -b;
      bNegative = true;
    }

    int bitsa = 0;
    int bitsb = 0;
    int sh;

    // Counts leading zero bits below bit 31, so a << bitsa puts the highest set bit at bit 30
    // without overflow.
    for (sh = 0; ((a & (1 << (30 - sh))) == 0); sh++)
    {
      bitsa++;
    }

    // Counts trailing zero bits of b, so b >> bitsb drops only zeros and keeps the divisor exact.
    for (sh = 0; ((b & (1 << sh)) == 0); sh++)
    {
      bitsb++;
    }

    // The two shifts already scaled the quotient by 2^(bitsa + bitsb); ash moves it to a 13-bit
    // fraction. Example: 1.0 / 2.0 gives bitsa 17, bitsb 14, quotient (8192 << 17) / 1 = 2^30, ash
    // -18, result 4096 = 0.5.
    int ash = FIX_SHIFT - (bitsa + bitsb);

    int result = (a << bitsa) / (b >> bitsb);

    result = (ash > 0 ? result << ash : result >> -ash);

    return ((aNegative ^ bNegative) ? -result : result);
  }

  // Move a number towards another.
  // Returns moved value.
  public static final int moveToward(int n1, int n2, int scale, int amount)
  {
    int delta = n2 - n1;

    int scaled = multFixed(delta, scale);

    if (delta < 0)
    {
      if ((scaled -= amount) < delta)
      {
        return n2;
      }
    }
    else
    {
      if ((scaled += amount) > delta)
      {
        return n2;
      }
    }

    return n1 + scaled;
  }

  /**
   * Fixed point product built from 13-bit halves, so it does not overflow the way a * b >> 13
   * would: (a1 + a2) * (b1 + b2) split into whole*whole, the two cross terms and
   * fraction*fraction.
   */
  private static final int multFixed(int a, int b)
  {
    if (a == 0 || b == 0)
    {
      return 0;
    }

    // false - positive; true - negative
    boolean aSign = false;
    boolean bSign = false;

    if (a < 0)
    {
      a = -a;
      aSign = true;
    }

    if (b < 0)
    {
      b = -b;
      bSign = true;
    }

    int a1, a2, b1, b2, mulH, mulM1, mulM2, mulL, RES;

    a1 = (a >> FIX_SHIFT);
    a2 = (a & FIX_MASK);
    b1 = (b >> FIX_SHIFT);
    b2 = (b & FIX_MASK);

    mulH = a1 * b1;

    mulM1 = (a2 * b1);
    mulM2 = (a1 * b2);
    // Only the fraction-by-fraction term is scaled down; the cross terms are already in fixed
    // point units.
    mulL = (a2 * b2) >> FIX_SHIFT;

    RES = (mulH << FIX_SHIFT) + mulM1 + mulM2 + mulL;

    // Correct the result sign.
    return ((aSign ^ bSign) ? -RES : RES);
  }

  public static final void fillBytes(byte[] arr, byte val)
  {
    int count;
    for (count = 0; count < arr.length; count++)
    {
      arr[count] = val;
    }
  }

  public static final void fillInts(int[] arr, int val)
  {
    int count;
    for (count = 0; count < arr.length; count++)
    {
      arr[count] = val;
    }
  }

  public static void shuffle(int[] arr, Random rand)
  {
    shuffleRange(arr, rand, 0, arr.length);
  }

  public static void shuffleRange(int[] arr, Random rand, int start, int limit)
  {
    int i;
    for (i = start; i < limit - 1; i++)
    {
      // Clearing the sign bit keeps the index non-negative; num ranges over i..limit-1, so every
      // element in [start, limit) can land at i.
      int num = i + ((rand.nextInt() & 0x07FFFFFFF) % (limit - i));
      int temp = arr[i];
      arr[i] = arr[num];
      arr[num] = temp;
    }
  }

    /**
    * Sorts given data using quickSort algorithm.<br>
    * @param keys - numbers what is being sorted.
    * @param vals - optional array of values that will be swaped with numbers.
    * Can be null if values do not need to be sorted.
    * @param start left bound
    * @param limit right bound (inclusive)
    */
  public static final void quickSort(int[] keys, int[] vals, int start, int limit)
  {
    // Ranges of zero or one element, and the empty sub-ranges the recursion passes, end here.
    if (start >= limit)
    {
      return;
    }

    int i = start + 1;
    int k = limit;

    int pi = keys[start];

    do
    {
      // Keys equal to the pivot stay on the left, so the pivot ends at k with all smaller or equal
      // keys before it.
      while (i <= limit && keys[i] <= pi)
      {
        i++;
      }

      while (k > start && keys[k] > pi)
      {
        k--;
      }

      if (i < k)
      {
        // swap values.
        int temp = keys[i];
        keys[i] = keys[k];
        keys[k] = temp;

        if (vals != null)
        {
          // swap values.
          temp = vals[i];
          vals[i] = vals[k];
          vals[k] = temp;
        }
      }
      else
      {
        break;
      }
    }
    while(true);

    // Move the pivot into place.
    keys[start] = keys[k];
    keys[k] = pi;

    // vals must be at least as long as keys when it is not null, because it is permuted at the
    // same indices.
    if (vals != null)
    {
      int temp = vals[start];
      vals[start] = vals[k];
      vals[k] = temp;
    }

    // Recursion depth grows with the range for input that is already sorted, since the first key
    // is always the pivot.
    quickSort(keys, vals, start, k - 1);
    quickSort(keys, vals, k + 1, limit);
  }

  public static final void sortInts(int[] keys, int limit)
  {
    // limit is the last index included, so a whole array needs keys.length - 1.
    quickSort(keys, null, 0, limit);
  }

  public static void clearArray(Object[] arr)
  {
    int i = arr.length;
    while (i-- > 0)
    {
      arr[i] = null;
    }
  }

  public static int sum(int[] arr)
  {
    int v = 0;
    for (int i = arr.length; i-- > 0;)
    {
      v += arr[i];
    }

    return v;
  }

  // Default time per unit of distance while sliding.
  private static final int TIME_STEP_DEFAULT = 66;
  // Default duration of the initial wait phase.
  private static final int TIME_ACCELERATION_DEFAULT = 2000;
  // Default duration of the pause phases.
  private static final int TIME_DECELERATION_DEFAULT = 1000;

  public static final int STATE_RESET = 0;
  public static final int STATE_DONE_SLIDE = 1;
  public static final int STATE_ACCELERATE = 2;
  public static final int STATE_HOLD = 3;
  public static final int STATE_DECELERATE = 4;
  public static final int STATE_DONE_ALL = 5;

/*
OFFSET  VALUE
0       to
1       from
2       phase (0-5)
3       elapsed time in phase
4       phase duration
5       initial wait duration
6       pause duration
7       time per unit of distance
*/
  public static int[] createDefaults(int direction)
  {
    // The direction argument is not read; only the three durations are set, and the cycle starts
    // in STATE_RESET with both values 0.
    int[] arr = new int[8];

    arr[5] = TIME_ACCELERATION_DEFAULT;
    arr[6] = TIME_DECELERATION_DEFAULT;
    arr[7] = TIME_STEP_DEFAULT;

    return arr;
  }

  // Start initial state.
  public static void init(int[] arr, int from, int to)
  {
    arr[0] = to;
    arr[1] = from;

    // Only an upward move (to > from) starts the cycle; any other pair stays idle.
    setPhase(arr, (to <= from ? STATE_RESET : STATE_DONE_SLIDE));
  }

  // Returns to the idle phase.
  public static void resetState(int[] arr)
  {
    setPhase(arr, STATE_RESET);
  }

  private static void setPhase(int[] arr, int phase)
  {
    arr[2] = phase;
    arr[3] = 0;

    if (phase == STATE_DONE_SLIDE)
    {
      arr[4] = arr[5];
    }
    else if (phase == STATE_HOLD || phase == STATE_DONE_ALL)
    {
      arr[4] = arr[6];
    }
    else if (phase != STATE_RESET)
    {
      // Slide duration is the distance times the time per unit; example: distance 10 with 66 gives
      // 660.
      arr[4] = ((arr[0] - arr[1]) * arr[7]);
    }
  }

    /**
    * Tick handler for timed events.
    * @param arr array that contains event data
    */
  public static void tick(int[] arr, int fNumber)
  {
      // Each tick adds 40 time units regardless of fNumber.
      arr[3] = arr[3] + 40;

      if (arr[2] != 0) // If not reset.
      {
        if (arr[3] > arr[4])
        {
          int phase = arr[2] + 1;
          if (phase > STATE_DONE_ALL)
          {
            // After STATE_DONE_ALL the cycle wraps to STATE_ACCELERATE rather than STATE_RESET, so
            // it repeats until resetState is called.
            phase = STATE_ACCELERATE;
          }

          setPhase(arr, phase);
        }
      }
  }

  public static int computeValue(int[] arr)
  {
    int delta = (arr[0] - arr[1]);

    int st;
    switch (arr[2])
    {
      case STATE_ACCELERATE:
        st = (delta * arr[3]);
        // Grows linearly from 0 to delta over the phase; arr[4] is zero if to equals from, so this
        // divides by zero.
        st /= arr[4];

        return st;

      case STATE_DECELERATE:
        st = (delta * arr[3]);
        st /= arr[4];
        // Mirror of the accelerating phase: falls from delta to 0.
        st = delta - st;

        return st;

      case STATE_HOLD:
        st = delta;

        return st;

      default:
        return 0;
    }
  }


  /**
   * Result layout: [0] counts and start offsets, [1] and [2] copies of the sizes, [3] and [4]
   * running offsets one longer than the sizes so that the last entry is the end position.
   */
  public static int[][] createTable(int[] a1, int[] a2)
  {
    int[][] values = new int[5][];

    // Layout of controls data.
    int[] controls = new int[4];

    // Item count of the first table.
    controls[0] = a1.length;
    // Item count of the second table.
    controls[1] = a2.length;

    // Start offset of the first table.
    controls[2] = 0;

    controls[3] = 0; // Start offset of the second table.

    // Copy of the first sizes.
    int[] t1 = new int[a1.length];

    System.arraycopy(a1, 0, t1, 0, a1.length);

    // Copy of the second sizes.
    int[] t2 = new int[a2.length];

    System.arraycopy(a2, 0, t2, 0, a2.length);

    values[0] = controls;
    values[1] = t1;
    values[2] = t2;
    // Running offsets for each table.
    values[3] = new int[a1.length + 1];
    values[4] = new int[a2.length + 1];

    // Calculate initial positions.
    accumulate(values);

    return values;
  }

  // Computes running offsets from the start offsets and sizes.
  private static void accumulate(int[][] a)
  {
    for (int i = 0; i < 2; i++)
    {
      int total = a[0][i];
      // Example: start 10 with sizes {5, 3} gives offsets {10, 15, 18}.
      a[i + 3][0] = a[0][i + 2];

      // Calculate offsets for points.
      for (int pat = 0; pat < total; pat++)
      {
        a[i + 3][pat + 1] = a[i + 3][pat] + a[i + 1][pat];
      }
    }
  }

  // Redistributes items to rectangles based on ratios.
  public static void distribute(int[][] a, int offset, int length, int[] r) // Ratios.
  {
    // offset picks the table: 0 for the first, 1 for the second; r needs at least as many entries
    // as that table.
    int count = a[0][offset];

    // Calculate total distribution weight.
    int totalWeight = 0;
    int pat;
    for (pat = 0; pat < count; pat++)
    {
      // Items with zero ratio keep their fixed size.
      if (r[(pat)] == 0)
      {
        // Subtract space used by fixed control from length.
        length -= a[1 + offset][pat];
        continue;
      }

      totalWeight = totalWeight + r[(pat)];
    }

    // Calculate part of size for each item.
    for (pat = 0; pat < count; pat++)
    {
      // Skip items without positive ratio.
      if (r[(pat)] <= 0)
      {
        continue;
      }

      // Fix size of the item.
      int part = length * r[pat];
      // Each part takes its share of what remains, so rounding losses are passed on and the last
      // weighted item receives the leftover. Example: length 10, ratios {1, 1, 1} gives 3, 3, 4.
      part = part / totalWeight;

      // Remove the assigned part from the remaining weight and length.
      totalWeight = totalWeight - r[pat];
      length = length - part;
      // Fill items array value.
      a[1 + offset][pat] = part;
    }

    accumulate(a);
  }

  // Sets the start offsets of both tables.
  public static void setLimits(int[][] a, int v1, int v2)
  {
    a[0][2] = v1;
    a[0][3] = v2;

    accumulate(a);
  }

  public static void extract(int[][] a, int[] out, int startIndex, int startRange)
  {
    out[0] = a[3][startIndex]; // offset in the first table
    out[1] = a[4][startRange]; // offset in the second table

    out[2] = a[1][startIndex]; // size in the first table
    out[3] = a[2][startRange]; // size in the second table
  }

  public static void extractTotals(int[][] a, int[] out)
  {
    // start positions.
    out[0] = a[3][0];
    out[1] = a[4][0];

    // total extents.
    out[2] = a[3][a[0][0]] - out[0];
    out[3] = a[4][a[0][1]] - out[1];
  }
}

/**
 * Holds four public constant int tables: 19 two-value pairs, 44 keys, 26 codes and 25 two-value
 * entries, all final references set once when the class loads. The static block also builds two
 * local arrays, which become unreachable once it ends, so only the four fields stay readable.
 */
public final class LookupTables
{
  /**
   * Each row has exactly two values, every one between 2 and 6, and several rows repeat.
   */
  public static final int[][] pairs =
  {
    {
      2, 4
    },
    {
      2, 3
    },
    {
      2, 2
    },
    {
      4, 4
    },
    {
      4, 4
    },
    {
      6, 3
    },
    {
      3, 6
    },
    {
      2, 6
    },
    {
      3, 4
    },
    {
      3, 2
    },
    {
      3, 2
    },
    {
      3, 5
    },
    {
      2, 5
    },
    {
      4, 2
    },
    {
      3, 6
    },
    {
      2, 6
    },
    {
      4, 2
    },
    {
      3, 6
    },
    {
      2, 6
    }
  };

  /**
   * The keys are not in ascending order, so a lookup has to scan them rather than use binary
   * search.
   */
  public static final int[] keys =
  {
    147,
    143,
    144,
    145,
    146,
    161,
    160,
    159,
    158,
    157,
    156,
    155,
    154,
    153,
    152,
    151,
    150,
    149,
    148,
    268,
    269,
    270,
    271,
    272,
    244,
    245,
    264,
    265,
    266,
    261,
    262,
    263,
    259,
    258,
    260,
    249,
    250,
    251,
    252,
    253,
    254,
    255,
    256,
    257
  };

  /**
   * This is the contiguous range 203–228 rotated to start at 216: 216–228 first, then 203–215.
   */
  public static final int[] codesB =
  {
    216,
    217,
    218,
    219,
    220,
    221,
    222,
    223,
    224,
    225,
    226,
    227,
    228,
    203,
    204,
    205,
    206,
    207,
    208,
    209,
    210,
    211,
    212,
    213,
    214,
    215
  };

  /**
   * The first 11 rows have 0 in the first column; the other 14 pair a large nonzero value with
   * 243, 240 or 241.
   */
  public static final int[][] entries =
  {
    {
      0, 242
    },
    {
      0, 274
    },
    {
      0, 275
    },
    {
      0, 276
    },
    {
      0, 277
    },
    {
      0, 278
    },
    {
      0, 279
    },
    {
      0, 280
    },
    {
      0, 281
    },
    {
      0, 282
    },
    {
      0, 273
    },
    {
      16777986, 243
    },
    {
      16843522, 243
    },
    {
      16909058, 243
    },
    {
      16974594, 243
    },
    {
      17040130, 243
    },
    {
      17105666, 243
    },
    {
      16777731, 240
    },
    {
      16843267, 240
    },
    {
      16908803, 240
    },
    {
      16974339, 240
    },
    {
      17039875, 240
    },
    {
      17105411, 240
    },
    {
      16777474, 241
    },
    {
      16843010, 241
    }
  };


  static
  {
    // This array holds 25 values, including a run of six -1 entries.
    final int[] item1a =
    {
      0,
      0,
      0,
      0,
      0,
      23,
      23,
      20,
      24,
      24,
      10,

      -1,
      -1,
      -1,
      -1,
      -1,
      -1,

      17,
      18,
      19,
      20,
      21,
      22,
      23,

      24
    };

    // This array holds 45 values and is not the same length as the previous one.
    final int[] item1b =
    {
      0,
      1,
      2,
      3,
      4,
      5,

      14,
      15,

      14,
      15,

      10,
      10,

      14,
      15,

      10,

      14,
      15,

      10,

      14,
      15,

      -1,
      -1,
      -1,

      -1,
      -1,
      -1,
      -1,
      -1,

      -1,
      -1,

      29,
      29,
      29,

      -1,
      -1,
      -1,

      36,
      36,

      35,
      36,
      35,

      35,
      36,
      35,
      35
    };
  }
}

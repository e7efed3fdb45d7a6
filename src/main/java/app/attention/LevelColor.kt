/*
 * Red, green and blue components for each level's color.
 */
package app.attention

enum class LevelColor(val red: Int, val green: Int, val blue: Int) {
  WHITE(255,255,255),
  LOW(0x1c, 0xbb, 0xb4),
  MID(0xff, 0xa0, 0x00),
  HIGH(0xff, 0x10, 0x00),
  BLACK(0,0,0);
}

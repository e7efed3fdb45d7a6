/*
 * Holds the main car's remaining lane distance plus left and right proximity values.
 */
package app.train.racecar

data class CarInfo(
    val mainCarDistance: Float, // 主车离自己车道终点还差的距离
    val leftCarDistance: Float, // 相对主车，左侧有无车靠近
    val rightCarDistance: Float // 相对主车，右侧有无车靠近
)

/*
 * Names the three roles a trainee's attention value can take.
 */
package app.train.neuralfeedback

enum class AttentionRole {
    Leading,
    LeftWingMan,
    RightWingMan
}

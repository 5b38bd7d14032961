/**
 * Declares no members and extends nothing besides Object.
 */
class FrameNotFoundException {
}

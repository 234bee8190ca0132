// Common base of the drawables (Sprite); no member of its own is used.
public abstract class SpriteBase {
}

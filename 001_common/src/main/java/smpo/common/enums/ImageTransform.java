/*
 * Image transform modes: none, resize or crop.
 */
package smpo.common.enums;

public enum ImageTransform
{
	NONE,
	RESIZE,
	CROP
}

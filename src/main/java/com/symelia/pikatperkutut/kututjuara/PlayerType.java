/*
 * Player kinds; STREAM is the only value.
 */
package com.symelia.pikatperkutut.kututjuara;

public enum PlayerType
{
	STREAM
}

package com.teltetro.android.bo;

/**
 * Statuts de la diffusion en vidéo
 * (Vidéocasting)
 */
public enum VideocastStatus {
	/**
	 * The names must match the "vStat" strings exactly, because ProgramElement.parse uses valueOf
	 * with UNDEFINED as the default.
	 */
	ERROR,
	GENERATING,
	NOT_AVAILABLE,
	NOT_GENERATED,
	NOT_VISIBLE_NOR_DOWNLOADABLE,
	RECORDING,
	UNDEFINED,
	VISIBLE_AND_DOWNLOADABLE
}

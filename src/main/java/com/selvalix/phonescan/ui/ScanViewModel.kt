package com.selvalix.phonescan.ui

/** força padrão do realce (40%). */
const val DEFAULT_STRENGTH = 0.4f

package com.fenvozo.livestore.activities.mobile;

import com.fenvozo.livestore.activities.MoviePlayerActivity;

/** Player de filmes do celular */
public class MovieMobilePlayer extends MoviePlayerActivity {}

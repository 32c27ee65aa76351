package com.fenvozo.livestore.activities.mobile;

import com.fenvozo.livestore.activities.SeriesPlayerActivity;

/** Player de episódios do celular */
public class SeriesMobilePlayer extends SeriesPlayerActivity {}

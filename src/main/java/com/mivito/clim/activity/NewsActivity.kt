package com.mivito.clim.activity

import android.support.v7.app.AppCompatActivity

/**
 * The screen a signed-in user lands on. It shows its title and nothing more.
 */
class NewsActivity : AppCompatActivity()

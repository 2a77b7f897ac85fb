package com.mivito.clim.activity

import android.support.v7.app.AppCompatActivity

/**
 * The screen the register link opens. It shows its title and nothing more.
 */
class RegisterActivity : AppCompatActivity()

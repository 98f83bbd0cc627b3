package app.renlevo.desktop.data

data class WindowFrame(val x: Float, val y: Float, val width: Float, val height: Float)

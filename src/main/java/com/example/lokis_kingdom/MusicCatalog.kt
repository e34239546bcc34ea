package com.example.lokis_kingdom

data class Song(val title: String, val file: String)

data class Album(val title: String, val songs: List<Song>)

// The real catalogue is not known: placeholder albums and files.
object MusicCatalog {
    val albums = listOf(
        Album("Album One", listOf(Song("Song One", "one/1.mp3"), Song("Song Two", "one/2.mp3"))),
        Album("Album Two", listOf(Song("Song Three", "two/3.mp3"), Song("Song Four", "two/4.mp3")))
    )
}

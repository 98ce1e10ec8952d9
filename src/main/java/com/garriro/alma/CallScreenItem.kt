package com.garriro.alma

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CallScreenItem(private val items: List<Contact>, private val onCall: (Contact) -> Unit) {
            // Content of one list item: the contact row at the given index
            @Composable
            operator fun invoke(scope: LazyItemScope, index: Int) {
                // An index outside items throws here; the lookup assumes items matches the list
                // size the lazy list was given.
                val c = items[index]
                CallRow(c, onCall)
            }
        }

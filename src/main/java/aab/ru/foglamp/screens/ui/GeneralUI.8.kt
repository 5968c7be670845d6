package aab.ru.foglamp.screens.ui

import aab.ru.foglamp.screens.ui.themes.IUITheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun editDialogContent( themeApp: IUITheme, content: @Composable () -> Unit, editList:  MutableState<List<GUITextFieldData>>)
{
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(themeApp.dialogBackground)
            .padding(0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header content goes first, above the field list.
        content()
        val mListState = rememberLazyListState()
        // Weight 1f gives the list whatever height content() leaves, so the header stays fixed
        // while the fields scroll.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 64.dp, top = 8.dp, end = 64.dp, bottom = 0.dp),
            state = mListState,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ){
            // Each id must be unique across the list, since LazyColumn rejects duplicate keys;
            // keying by id keeps an item's state with its field when the list is reordered or
            // edited.
            val fields = editList.value
                items(fields.size,
                    key = { x: Int -> fields[x].id }) { index: Int ->
                    editDialogItem(fields, themeApp, editList, index)
            }
        }
    }
}

@Composable
fun LoadContent(themeApp: IUITheme, text: String){
    // The box fills its parent before the scroll is applied, so short text sits centred and long
    // text scrolls.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            color = themeApp.windowBackgroundWhiteBlackText,
            fontWeight  = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.displaySmall.shimmerBackground(
                listOf(   themeApp.fogMiddleColor,themeApp.fogOnColor)))
    }
}

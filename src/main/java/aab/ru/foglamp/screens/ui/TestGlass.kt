/*
 * Renders a button-like label: a box with a drop shadow and a grey vertical gradient from light to
 * darker, both on a 16 dp rounded shape, with the given text centred in bold black.
 */
package aab.ru.foglamp.screens.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GlassmorphicButton(
    text: String = "hello",
    modifier: Modifier = Modifier.fillMaxWidth().background(Color.Red)
) {
    val gradientColors = listOf(
        Color(0xFFE0E0E0), // Светло-серый
        Color(0xFFA3A3A3)  // Серый
    )

    // A caller's modifier replaces the default entirely, so full width and the red fill apply only
    // when none is passed. Modifiers given here come before the shadow and gradient in the chain,
    // so they draw beneath them.
    Box(
        modifier = modifier
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(16.dp),
                clip = false
            )
            .background(
                brush = Brush.verticalGradient(gradientColors),
                shape = RoundedCornerShape(16.dp)
            )
            .padding(horizontal = 24.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.Black,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Holds the Spanish-to-English and Spanish-to-Portuguese texts for the warnings about suspicious
 * stem discs, the guide that explains them, the headline on the gain from the 6 m diameter, and
 * the sampling-interval hints around that diameter. Each public list pairs a Spanish string with a
 * Traduccion built by the private helper t, which takes English first and Portuguese second. The
 * Spanish text is itself the key, since the pairs carry no separate identifier. Where a key has %s
 * slots, both translations keep the same count in the same order, because they are filled in by
 * position.
 */
package com.talbetec.ui

// Avisos de rodajas que no cuadran con la geometría del fuste.
val TRADUCCION_RODAJAS_SOSPECHOSAS = listOf<Pair<String, Traduccion>>(
    "rodaja" to t("disc", "rodela"),
    "rodajas" to t("discs", "rodelas"),
    "A %s m" to t("At %s m", "A %s m"),
    "%s por revisar" to t("%s to check", "%s para revisar"),
    "%s en %s." to t("%s in %s.", "%s em %s."),

    "Antes de ajustar" to t("Before fitting",
        "Antes de ajustar"),
    "Hay mediciones que no cuadran" to t("Some measurements do not add up",
        "Há medições que não batem"),
    "%s: %s cm es más que el DAP. Por encima de 1,30 m el fuste ya no engorda." to
        t("%s: %s cm is more than the DBH. Above 1.30 m the stem no longer thickens.",
            "%s: %s cm é mais do que o DAP. Acima de 1,30 m o fuste já não engrossa."),
    "%s: %s cm rompe el estrechamiento del fuste. Sus vecinas marcan unos %s cm." to
        t("%s: %s cm breaks the stem taper. Its neighbours read about %s cm.",
            "%s: %s cm quebra o afilamento do fuste. As vizinhas marcam cerca de %s cm."),
    "%s: %s cm queda lejos de sus vecinas, que marcan unos %s cm." to
        t("%s: %s cm is far from its neighbours, which read about %s cm.",
            "%s: %s cm fica longe das vizinhas, que marcam cerca de %s cm."),
    "%s ya tenía una rodaja anotada. El volumen se calcula con una sola de las dos." to
        t("%s already had a disc recorded. Volume is computed with only one of the two.",
            "%s já tinha uma rodela anotada. O volume é calculado com apenas uma das duas."),
    "Parece un dígito de más." to t("Looks like an extra digit.",
        "Parece um dígito a mais."),
    "Parece una coma fuera de sitio." to t("Looks like a misplaced decimal point.",
        "Parece uma vírgula fora do lugar."),
    "Ábrelos en la pestaña de árboles: cada rodaja señalada dice qué tiene de raro. Un diámetro mal tecleado no impide ajustar la curva, se reparte entre los coeficientes y no vuelve a aparecer por ninguna parte." to
        t("Open them in the trees tab: each flagged disc says what is odd about it. A mistyped diameter does not stop the curve from being fitted, it spreads into the coefficients and never shows up again anywhere.",
            "Abra-os no separador de árvores: cada rodela assinalada diz o que tem de estranho. Um diâmetro mal digitado não impede ajustar a curva, reparte-se pelos coeficientes e não volta a aparecer em lado nenhum."),
    "Si el árbol es así de verdad —una horqueta, un tumor, una hinchazón— déjalo como está. Aquí no se corrige nada solo." to
        t("If the tree really is like that —a fork, a burl, a swelling— leave it as it is. Nothing is corrected automatically here.",
            "Se a árvore é mesmo assim —uma forquilha, um tumor, um inchaço— deixe-a como está. Aqui nada se corrige sozinho."),
)

/**
 * Four-paragraph guide text, with paragraphs split by the literal "\n\n". The English and
 * Portuguese versions keep the same three breaks, so all three languages lay out as the same four
 * paragraphs. It mentions the CURVA tab by name, and the English version calls it CURVE, so that
 * wording has to follow the tab label.
 */
val TRADUCCION_GUIA_RODAJAS = listOf<Pair<String, Traduccion>>(
    "Las rodajas que el programa te señala" to
            t("The discs the program flags for you", "As rodelas que o programa lhe assinala"),
    "Un diámetro mal tecleado no impide nada: la curva se ajusta igual, sale con su validación y su error, y el dato malo se reparte entre los coeficientes sin volver a aparecer. Por eso el programa marca en rojo las rodajas que no cuadran con la geometría del fuste, y debajo de la lista te dice qué tiene de raro cada una.\n\nMira tres cosas: que no haya una rodaja más gruesa que el DAP por encima de 1,30 m, que el fuste no engorde hacia arriba, y que ninguna quede muy lejos de las de al lado. Cuando el número parece diez veces o la décima parte de lo que tocaría, te lo dice: casi siempre es un dígito de más o una coma fuera de sitio.\n\nNo se corrige nada solo, y con razón: un fuste puede tener una horqueta, un tumor o una hinchazón de verdad, y eso solo lo sabe quien tenía el árbol delante. El aviso te dice dónde mirar; decidir es tuyo.\n\nEl recuento del conjunto está en la pestaña CURVA, antes del ajuste. Ahí es donde importa de verdad: los árboles que entran importados de una hoja de cálculo no pasan por la pantalla de captura y nadie les ha mirado el dibujo del fuste." to
            t("A mistyped diameter stops nothing: the curve is fitted all the same, comes out with its validation and its error, and the bad reading spreads into the coefficients never to be seen again. That is why the program marks in red the discs that do not fit the geometry of a stem, and tells you below the list what is odd about each one.\n\nLook at three things: that no disc above 1.30 m is thicker than the DBH, that the stem does not thicken upwards, and that none sits far from the ones beside it. When the number looks ten times or a tenth of what it should be, it says so: it is almost always an extra digit or a misplaced decimal point.\n\nNothing is corrected automatically, and rightly so: a stem can have a real fork, burl or swelling, and only whoever had the tree in front of them knows. The warning tells you where to look; the decision is yours.\n\nThe tally for the whole set is in the CURVE tab, before the fit. That is where it really matters: trees brought in from a spreadsheet never pass through the capture screen and nobody has looked at their stem profile.",
                "Um diâmetro mal digitado não impede nada: a curva ajusta-se na mesma, sai com a sua validação e o seu erro, e o dado mau reparte-se pelos coeficientes sem voltar a aparecer. Por isso o programa marca a vermelho as rodelas que não batem certo com a geometria do fuste, e por baixo da lista diz-lhe o que cada uma tem de estranho.\n\nOlhe para três coisas: que não haja uma rodela mais grossa do que o DAP acima de 1,30 m, que o fuste não engrosse para cima, e que nenhuma fique muito longe das do lado. Quando o número parece dez vezes ou a décima parte do que devia ser, ele diz: é quase sempre um dígito a mais ou uma vírgula fora do lugar.\n\nNada se corrige sozinho, e com razão: um fuste pode ter uma forquilha, um tumor ou um inchaço a sério, e isso só sabe quem tinha a árvore à frente. O aviso diz-lhe onde olhar; decidir é consigo.\n\nA contagem do conjunto está no separador CURVA, antes do ajuste. É aí que importa a sério: as árvores que entram importadas de uma folha de cálculo não passam pelo ecrã de captura e ninguém lhes viu o desenho do fuste.")
)

/**
 * Two capitalised headline variants sit with their explanatory sentences. Both translations keep
 * the capitals, including the stressed MENOS DE LA MITAD inside the sentence, rendered as LESS
 * THAN HALF and MENOS DE METADE. None of these entries has a %s slot, so each is used whole, and
 * the figures in it stay fixed text.
 */
val TRADUCCION_GANANCIA_DEL_D6 = listOf<Pair<String, Traduccion>>(
    "DUPLICA LA PRECISIÓN" to t("DOUBLES THE ACCURACY",
        "DUPLICA A PRECISÃO"),
    "EL DOBLE DE PRECISIÓN" to t("TWICE THE ACCURACY",
        "O DOBRO DA PRECISÃO"),
    "Con el diámetro a 6 m, el error del volumen baja a MENOS DE LA MITAD: en el inventario nacional finlandés pasó del 7,1 % al 3,5 % en pino. Es una sola medición más, con el árbol ya en el suelo." to
        t("With the diameter at 6 m, the volume error drops to LESS THAN HALF: in the Finnish national inventory it went from 7.1 % to 3.5 % in pine. It is one extra measurement, with the tree already on the ground.",
            "Com o diâmetro a 6 m, o erro do volume baixa para MENOS DE METADE: no inventário nacional finlandês passou de 7,1 % para 3,5 % no pinheiro. É uma única medição a mais, com a árvore já no chão."),
    "Con esto, este árbol entra en el método finlandés, que es el que suele dar el error más bajo del conjunto." to
        t("With this, the tree enters the Finnish method, which usually gives the lowest error of the set.",
            "Com isto, esta árvore entra no método finlandês, que costuma dar o erro mais baixo do conjunto."),
)

/**
 * Hints about how the chosen measuring interval places a disc relative to 6.0 m. The two interval
 * sentences cover the case where a disc lands exactly on 6.0 m and the case where 6.0 m falls
 * between two disc heights. For an example of the second, the slots take 5,5 and 6,5 to give "los
 * 6,0 m quedan entre 5,5 y 6,5 m". The d₆ subscript and the ▪ marker are the same characters in
 * all three languages. The marker sentence refers to a ▪ shown next to some intervals, so the
 * symbol here has to match the one drawn there. In the removal message the first slot is the
 * height in metres and the second the diameter in centimetres, and both translations keep that
 * order.
 */
val TRADUCCION_INTERVALO_Y_D6 = listOf<Pair<String, Traduccion>>(
    "Con este intervalo caerá una rodaja justo en 6,0 m." to
            t("With this spacing a disc will fall exactly at 6.0 m.",
                "Com este intervalo cairá uma rodela exatamente a 6,0 m."),
    "Con este intervalo, los 6,0 m quedan entre %s y %s m." to
            t("With this spacing, 6.0 m falls between %s and %s m.",
                "Com este intervalo, os 6,0 m ficam entre %s e %s m."),
    "Bien para el d₆: la rodaja más cercana está a menos de medio metro, así que el diámetro a 6 m sale interpolado sobre un tramo corto." to
            t("Good for d₆: the nearest disc is less than half a metre away, so the diameter at 6 m is interpolated over a short span.",
                "Bom para o d₆: a rodela mais próxima está a menos de meio metro, portanto o diâmetro a 6 m sai interpolado sobre um trecho curto."),
    "El d₆ tendría que interpolarse sobre un tramo de %s m, y eso lo vuelve grueso. Los intervalos marcados con ▪ dejan una rodaja a menos de medio metro de los 6 m." to
            t("d₆ would have to be interpolated over a %s m span, and that makes it coarse. The spacings marked with ▪ leave a disc less than half a metre from 6 m.",
                "O d₆ teria de ser interpolado sobre um trecho de %s m, e isso torna-o grosseiro. Os intervalos marcados com ▪ deixam uma rodela a menos de meio metro dos 6 m."),
    "Medir cada %s m" to t("Measure every %s m", "Medir a cada %s m"),
    "Quitar esta sección" to t("Remove this section", "Remover esta seção"),
    "Se quita la rodaja de %s m con %s cm. Tendrías que volver a medirla." to
            t("The disc at %s m with %s cm is removed. You would have to measure it again.",
                "Remove-se a rodela de %s m com %s cm. Teria de a medir outra vez."),
    "Quitar" to t("Remove", "Remover"),

)

/**
 * Both arguments are plain String, so putting the Portuguese first would still compile and would
 * silently swap the languages in every entry above. Keep English as the first argument. Being
 * private to the file, it is only used to build the lists declared here.
 */
private fun t(en: String, pt: String): Traduccion = Traduccion(en, pt)
